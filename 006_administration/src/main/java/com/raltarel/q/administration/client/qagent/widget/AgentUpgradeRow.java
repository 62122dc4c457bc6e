/*
 * Shows one profile as a row with its name, a status text, an optional action button and a loading
 * image. The row keeps the profile id and the action its current button stands for, so a caller
 * can locate rows by profile and tell what the button does. Button and action are always set
 * together, through the three-argument constructor or setButton.
 */
package com.raltarel.q.administration.client.qagent.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;

public class AgentUpgradeRow extends Composite {

    public static enum ActionType {PREPARE, SYNCHRONIZE, UPGRADE}

    interface AgentUpgradeRowUiBinder extends UiBinder<Widget, AgentUpgradeRow> {
    }

    private static AgentUpgradeRowUiBinder uiBinder = GWT.create(AgentUpgradeRowUiBinder.class);

    @UiField
    Label nameLabel;

    @UiField
    Label statusLabel;

    @UiField
    SimplePanel buttonContainer;

    @UiField
    Image loadingImage;

    /**
     * Captured at construction and never changed; equalProfile compares rows by it.
     */
    private int selectedProfileId;
    /**
     * Null when the row was built without a button, until setButton is called.
     */
    private ActionType actionType;

    public AgentUpgradeRow(AgentProfileUI profile) {
        this.selectedProfileId = profile.getId();
        initWidget(uiBinder.createAndBindUi(this));
        nameLabel.setText(profile.getName());
    }

    public AgentUpgradeRow(AgentProfileUI profile, Button button, ActionType actionType) {
        this.selectedProfileId = profile.getId();
        initWidget(uiBinder.createAndBindUi(this));
        nameLabel.setText(profile.getName());
        buttonContainer.setWidget(button);
        this.actionType = actionType;
    }

    public AgentUpgradeRow(AgentProfileUI profile, String status) {
        this.selectedProfileId = profile.getId();
        initWidget(uiBinder.createAndBindUi(this));
        nameLabel.setText(profile.getName());
        statusLabel.setText(status);
    }

    public void setStatus(String status) {
        statusLabel.setText(status);
    }


    public void setButton(Button button, ActionType actionType) {
        buttonContainer.setWidget(button);
        this.actionType = actionType;
    }

    public void setLoading(boolean isLoading) {
        loadingImage.setVisible(isLoading);
    }

    public int getSelectedProfileId() {
        return selectedProfileId;
    }

    public ActionType getActionType() {
        return actionType;
    }

    /**
     * Two rows match when they hold the same profile id, whatever their status or button. Any
     * widget that is not a row, including null, gives false.
     */
    public boolean equalProfile(Widget widget) {
        boolean equals = false;

        if (widget instanceof AgentUpgradeRow) {
            AgentUpgradeRow otherRow = (AgentUpgradeRow) widget;
            equals = selectedProfileId == otherRow.getSelectedProfileId();
        }

        return equals;
    }


    public void setButtonEnabled(boolean enabled) {
        // The cast expects the container to hold a Button. With no button set, getWidget gives
        // null and neither branch runs. Disabling also dims the button to 0.7 opacity.
        Button button = (Button) buttonContainer.getWidget();
        if (button != null && enabled) {
            button.getElement().getStyle().clearOpacity();
            button.setEnabled(true);
        } else if (button != null){
            button.getElement().getStyle().setOpacity(0.7);
            button.setEnabled(false);
        }
    }
}
