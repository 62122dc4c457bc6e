/*
 * Shows one delivered-service mapping item as a label that the user can rename in place, inside a
 * MappingGraph. A click on the view panel hides it and focuses a text box. Losing focus, which
 * Enter also causes, writes the text back into the label, its tooltip and the item's name.
 * Hovering the view panel shows a delete image, and clicking it removes the item from the graph's
 * mapping list and redraws the graph. The add-first-outcome anchor adds an outcome child and
 * redraws the graph; it is hidden once the item has children.
 */
package com.raltarel.q.system.client.service.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.system.shared.domain.ServiceMappingItemUI;

public class DeliveredService extends Composite {

    private static DeliveredServiceUiBinder uiBinder = GWT.create(DeliveredServiceUiBinder.class);

    interface DeliveredServiceUiBinder extends UiBinder<Widget, DeliveredService> {
    }

    /**
     * The live mapping item; a rename writes straight into it, so the graph reads the new name on
     * its next render.
     */
    private ServiceMappingItemUI item;
    /**
     * The graph that owns this widget; structural edits change its mapping list and then call
     * renderGraph, which replaces this widget with a new one.
     */
    private MappingGraph container;

    @UiField
    FocusPanel viewPanel;
    @UiField
    Label label;
    @UiField
    Image deleteAnchor;
    @UiField
    SimplePanel editPanel;
    @UiField
    TextBox input;
    @UiField
    Anchor addFirstOutcomeAnchor;

    public DeliveredService(ServiceMappingItemUI item, MappingGraph container) {
        this.item = item;
        this.container = container;
        // The UiFields are null until createAndBindUi runs, so initView and initHandlers must come
        // after it.
        initWidget(uiBinder.createAndBindUi(this));
        initView();
        initHandlers(container);
    }

    private void initView() {
        // A null name leaves the label and box as the template made them; the user starts from an
        // empty box.
        if (item.getName()!=null)
        {
        label.setText(item.getName());
        label.setTitle(item.getName());
        input.setValue(item.getName());
        }
        input.setStyleName("inputField");
        input.setMaxLength(100);
        // When the item has children, the graph draws its own add anchor under the last child, so
        // this link is needed only when there are no children.
        if (!item.getChildren().isEmpty()) {
            addFirstOutcomeAnchor.setVisible(false);
        }
    }

    private void initHandlers(final MappingGraph container) {

        viewPanel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                switchToEditMode();
            }
        });

        input.addBlurHandler(new BlurHandler() {
            @Override
            public void onBlur(BlurEvent event) {
                switchToViewMode();
            }
        });

        input.addKeyPressHandler(new KeyPressHandler() {
            @Override
            public void onKeyPress(KeyPressEvent event) {
                if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER) {
                    // Enter only drops focus, and the blur handler then saves, so every edit is
                    // saved on the same path.
                    input.setFocus(false);
                }
            }
        });

        viewPanel.addMouseOverHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                deleteAnchor.setVisible(true);
            }
        });

        viewPanel.addMouseOutHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event) {
                deleteAnchor.setVisible(false);
            }
        });

        deleteAnchor.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // List.remove matches by equals, and the redraw clears every table row below the
                // header, this widget's row included.
                container.getMapping().remove(item);
                container.renderGraph();
            }
        });
    }

    private void switchToEditMode() {
        viewPanel.setVisible(false);
        editPanel.setVisible(true);
        // The box gets focus only after editPanel is shown, so the later blur is what ends
        // editing.
        input.setFocus(true);
    }

    private void switchToViewMode() {
        editPanel.setVisible(false);
        viewPanel.setVisible(true);
        label.setText(input.getValue());
        label.setTitle(input.getValue());
        item.setName(input.getValue());
    }

    /**
     * The UiHandler value must match the ui:field name of the anchor in the template.
     */
    @UiHandler("addFirstOutcomeAnchor")
    public void addFirstOutcome(ClickEvent event) {
        item.getChildren().add(new ServiceMappingItemUI(ServiceMappingItemUI.Type.OUTCOME));
        container.renderGraph();
    }
}
