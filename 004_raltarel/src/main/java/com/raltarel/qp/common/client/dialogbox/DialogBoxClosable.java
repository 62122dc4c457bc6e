/*
 * Builds a modal dialog that wraps the given content with a validation error area and a button
 * row, and replaces the built-in DialogBox caption with a DialogCaption that has its own close
 * button. Caption, button and error texts are passed as language keys and looked up through
 * QLanguage. The add-button methods append to one HorizontalPanel in call order, so index-based
 * access such as setCustomButtonCaption depends on that order. show and center hide any earlier
 * error first, so a reopened dialog does not show a stale message.
 */
package com.raltarel.qp.common.client.dialogbox;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.validation.HasValidationErrors;
import com.raltarel.qp.common.client.validation.ValidationErrorWidget;

import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * Closable dialog box, template for other popups.
 */
public class DialogBoxClosable extends DialogBox implements HasValidationErrors {
    private HorizontalPanel buttonPanel = new HorizontalPanel();
    private ValidationErrorWidget validationErrors;
    private Widget content;
    private QLanguage language;
    private DialogCaption caption;


    public DialogBoxClosable(QLanguage language, String head, Widget content) {
        VerticalPanel wrapperPanel = new VerticalPanel();
        VerticalPanel bodyPanel = new VerticalPanel();


        caption = new DialogCaption(language.get(head));
        caption.getCloseButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                DialogBoxClosable.this.hide();
            }
        });

        // Lays a glass element over the page behind the dialog.
        setGlassEnabled(true);
        this.content = content;
        this.language = language;
        this.validationErrors = new ValidationErrorWidget(language, GlobalClientBundle.INSTANCE.commonCss());
        bodyPanel.add(content);
        bodyPanel.add(validationErrors);
        buttonPanel.getElement().getStyle().setMarginTop(12, Style.Unit.PX);

        bodyPanel.add(buttonPanel);
        wrapperPanel.add(bodyPanel);
        // Adding the caption here makes it a child widget, so it is attached together with the
        // dialog and its close button receives clicks; the lines below then move only its element.
        wrapperPanel.add(caption);
        add(wrapperPanel);

        // Cell (0, 1) of the decorator table is the top-centre cell that holds DialogBox's
        // built-in caption; clearing it removes that caption, and appending moves the
        // DialogCaption element into its place.
        Element td = this.getCellElement(0, 1);
        td.setInnerHTML("");
        td.appendChild(caption.getElement());

    }

    public void addOkButton(String caption, ClickHandler clickHandler) {

        // Each call adds two buttons: this one first, then Cancel.
        Button ok = new Button(language.get(caption), clickHandler);
        ok.setStyleDependentName("primary", true);
        ok.setStyleName("btn");
        buttonPanel.add(ok);

        addCancelButton();
        buttonPanel.setSpacing(10);
    }

    public void addCancelButton() {
        Button cancel = new Button(language.get("label.cancel"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                DialogBoxClosable.this.hide();
            }
        });
        cancel.setStyleName("btn");

        buttonPanel.add(cancel);
    }

    public void addCustomButton(String caption, ClickHandler clickHandler) {

        Button custom = new Button(language.get(caption), clickHandler);
        custom.setStyleDependentName("primary", true);
        custom.setStyleName("btn");
        buttonPanel.add(custom);


    }

    /**
     * Assumes addOkButton (OK, Cancel) ran before addCustomButton; otherwise index 2 is another
     * button or missing. The text is used as given, not looked up as a key.
     */
    public void setCustomButtonCaption(String caption) {
        // the custom button is the third one in the panel
        ((Button) buttonPanel.getWidget(2)).setText(caption);
    }

    public void showErrorMessage(String errMsg) {
        validationErrors.displayErrorMessage(language.get(errMsg));
    }

    public void showErrorMessage(String errorCode, String... args) {
        validationErrors.displayErrorMessage(language.get(errorCode, args));
    }

    public void hideErrorMessage() {
        validationErrors.hide();
    }

    public Widget getContent() {
        return content;
    }
    
    /**
     * @return HorizontalPanel that contains form buttons for this dialogbox
     */
    public HorizontalPanel getButtonPanel() {
    	return buttonPanel;
    }

    /**
     * Only replaces the reference that getContent returns; the widget already placed in bodyPanel
     * stays on screen.
     */
    public void setContent(Widget content) {
        this.content = content;
    }

    /**
     * Overrides UIObject.setTitle, so instead of setting a tooltip it changes the header label
     * text, looked up as a language key.
     */
    public void setTitle(String title) {
        caption.setTitle(language.get(title));
    }

    @Override
    public <V> void displayValidationErrors(Set<ConstraintViolation<V>> violations) {
        validationErrors.displayViolations(violations);
    }

    public ValidationErrorWidget getValidationErrors() {
        return this.validationErrors;
    }

    @Override
    public void show() {
        hideErrorMessage();
        super.show();
    }

    @Override
    public void center() {
        hideErrorMessage();
        super.center();
    }
}
