/*
 * A clickable list row that shows a name, a description and a delete icon. Clicking the name
 * reports the row's id to the Listener's onSelect. Clicking the icon opens a confirmation popup,
 * and confirming it reports the id to onDelete. Rows that cannot be deleted hide the icon.
 */
package com.raltarel.qp.common.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.delete.ConfirmDeletePopup;

public class ListItem extends Composite {

    private static ListItemUiBinder uiBinder = GWT.create(ListItemUiBinder.class);

    interface ListItemUiBinder extends UiBinder<Widget, ListItem> {
    }

    /**
     * Both callbacks receive the id given to the constructor, unchanged.
     */
    public interface Listener {
        void onSelect(Integer id);
        void onDelete(Integer id);
    }

    @UiField Label nameLabel;
    @UiField Label descriptionLabel;
    @UiField Image deleteAnchor;

    private Listener listener;
    private QLanguage language;
    private Integer selectedId;

    public ListItem(final Listener listener, Integer id, String name, String description, boolean canBeDeleted, QLanguage language) {
        this.listener = listener;
        this.language = language;
        this.selectedId = id;
        // Binding fills in the @UiField labels and image, so it must run before they are used
        // below.
        initWidget(uiBinder.createAndBindUi(this));

        nameLabel.setText(name);
        descriptionLabel.setText(description);
        nameLabel.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                listener.onSelect(selectedId);
            }
        });

        // Only the up-state image is set; the over and down images in the bundle are not used
        // here.
        deleteAnchor.setResource(GlobalClientBundle.INSTANCE.deleteUp());

        if (!canBeDeleted) {
            deleteAnchor.setVisible(false);
        }
    }

    @UiHandler("deleteAnchor")
    public void delete(ClickEvent event) {
        ConfirmCallback callback = new ConfirmCallback() {

            @Override
            public void doDelete() {
                listener.onDelete(selectedId);
            }
        };

        // The event target, the icon that was clicked, is given to the popup along with the id and
        // the text.
        Element cellElement = Element.as(event.getNativeEvent().getEventTarget());

        // The row's current name fills the {0} of label.deleteX. If that key is missing,
        // QBundleLanguage returns the key itself.
        String deleteText = language.get("label.deleteX", nameLabel.getText());
        // No reference to the popup is kept, and onDelete fires only through the callback's
        // doDelete.
        new ConfirmDeletePopup(cellElement, callback, selectedId, deleteText, language);
    }
}
