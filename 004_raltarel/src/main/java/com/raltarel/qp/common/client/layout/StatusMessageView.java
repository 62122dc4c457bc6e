/*
 * Shows one status message at a time in a panel bound from a UiBinder template, with an icon and a
 * style class chosen by Status. showMessage resets the panel style, picks the icon, sets the text
 * and makes the panel visible. clearMessage hides the panel and empties the text; it runs when the
 * dismiss anchor is clicked, and five seconds after a SUCCESS message through the view's single
 * timer. Every showMessage call cancels that timer first, so a pending auto-clear cannot hide a
 * newer message.
 */
package com.raltarel.qp.common.client.layout;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.qp.common.client.GlobalClientBundle;

/**
 * StatusMessageView
 */
public class StatusMessageView extends Composite {

    interface StatusMessageViewUiBinder extends UiBinder<Widget, StatusMessageView> {
    }

    public enum Status {
        SUCCESS, ERROR, WARNING, INFO, CLEAR
    }

    private static StatusMessageViewUiBinder uiBinder = ((StatusMessageViewUiBinder) GWT.create(StatusMessageViewUiBinder.class));
    /**
     * Created by the constructor; each view has its own timer.
     */
    private Timer timer;

    @UiField
    FlowPanel messagePanel;

    @UiField
    Anchor dismissAnchor;

    @UiField
    InlineLabel messageLabel;

    @UiField
    Image messageIcon;


    public StatusMessageView() {
        initWidget(uiBinder.createAndBindUi(this));
        if (timer == null) {
            timer = new Timer() {
                public void run() {
                    clearMessage();
                }
            };
        }
    }

    public void showMessage(Status status, String message) {
        // Without this cancel, a timer left from an earlier success message could hide this new
        // message early.
        timer.cancel();

        // setStyleName replaces all style classes, which removes the okmsg, errmsg or
        // warningmessage class of the previous message. INFO and CLEAR keep only this base class.
        messagePanel.setStyleName("message");
        if (Status.SUCCESS.equals(status)) {
            messagePanel.addStyleName("okmsg");
            messageIcon.setResource(GlobalClientBundle.INSTANCE.successMsgIcon());
            // Only success messages clear themselves, 5000 ms later; the others stay until
            // dismissed or replaced.
            timer.schedule(5000);
        } else if (Status.ERROR.equals(status)) {
            messagePanel.addStyleName("errmsg");
            messageIcon.setResource(GlobalClientBundle.INSTANCE.errorMsgIcon());
        } else if (Status.WARNING.equals(status)) {
            messagePanel.addStyleName("warningmessage");
            messageIcon.setResource(GlobalClientBundle.INSTANCE.warningMsgIcon());
        } else {
            // info or unknown status
            messageIcon.setResource(GlobalClientBundle.INSTANCE.waitingMsgIcon());
        }
        messageLabel.setText(message);
        messagePanel.setVisible(true);
    }

    public void clearMessage() {
        messagePanel.setVisible(false);
        messageLabel.setText("");
    }

    @UiHandler("dismissAnchor")
    public void onDismiss(ClickEvent event) {
        clearMessage();
    }
}
