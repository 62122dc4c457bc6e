/*
 * Builds the header bar used by DialogBoxClosable from a UiBinder template: a text label plus a
 * PushButton that shows a 28×28 close image. The dialog attaches its own click handler through
 * getCloseButton, and setTitle replaces the label text later.
 */
package com.raltarel.qp.common.client.dialogbox;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.Widget;

/**
 * Dialog box title with a close button in the top right corner.
 */
public class DialogCaption extends Composite {
    interface DialogCaptionBinder extends UiBinder<Widget, DialogCaption> {
    }

    private static final DialogCaptionBinder uiBinder = GWT.create(DialogCaptionBinder.class);

    @UiField
    HTML captionLabel;
    @UiField
    PushButton closeButton;

    public DialogCaption(String caption) {
        initWidget(uiBinder.createAndBindUi(this));
        this.setStyleName("Caption");
        captionLabel.setText(caption);

        closeButton.setFocus(false);
        Image closeImage = new Image("/images/button_grey_close.png");
        closeImage.setWidth("28px");
        closeImage.setHeight("28px");
        // The same image is used for the up and hover faces, so the button looks the same while
        // hovered.
        closeButton.getUpHoveringFace().setImage(closeImage);
        closeButton.getUpFace().setImage(closeImage);
        // Replaces the default gwt-PushButton primary style so the default button styling is not
        // applied.
        closeButton.setStylePrimaryName("none");
    }

    public void setTitle(String title) {
        captionLabel.setText(title);
    }

    public PushButton getCloseButton() {
        return closeButton;
    }
}
