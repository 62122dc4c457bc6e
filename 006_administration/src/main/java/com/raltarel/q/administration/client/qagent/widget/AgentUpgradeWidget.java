/*
 * Shows an agent's profile upgrade workflow in three panels: the available profiles, each with a
 * prepare button; the single prepared-profile row, whose button or loading state follows the
 * profile state; and the currently deployed profile. Status events on the event bus update cached
 * connection flags, profiles and states, re-render the prepared and current rows, and then enable
 * or disable buttons from the agent and profile state. Every action button opens a confirmation
 * dialog whose OK sends the action through the presenter, except the deploy-retry button, which
 * sends at once. setPresenter must be called before any button is clicked, because each click
 * handler dereferences presenter.
 */
package com.raltarel.q.administration.client.qagent.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.administration.client.qagent.AgentEditPresenter;
import com.raltarel.q.administration.client.qagent.events.AgentStatusEvent;
import com.raltarel.q.administration.client.qagent.events.AgentStatusEventHandler;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;
import com.raltarel.q.administration.shared.domain.agent.DaemonStatusUI;
import com.raltarel.q.administration.shared.domain.agent.FullAgentStatusUI;
import com.raltarel.q.administration.shared.domain.agent.JiqlStatusUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.components.ImageButton;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;

import java.util.List;

public class AgentUpgradeWidget extends Composite {

    /**
     * GWT.create generates the binder implementation from the interface, and one static instance
     * serves every widget.
     */
    private static AgentUpgradeWidgetUiBinder uiBinder = GWT.create(AgentUpgradeWidgetUiBinder.class);

    private AgentEditPresenter presenter;
    private QLanguage language;

    interface AgentUpgradeWidgetUiBinder extends UiBinder<Widget, AgentUpgradeWidget> {
    }

    @UiField
    Label currentProfileLabel;
    @UiField
    Label preparedProfileLabel;
    @UiField
    Label availableProfilesLabel;

    @UiField
    FlowPanel profilesAvailablePanel;
    @UiField
    FlowPanel profileReadyPanel;
    @UiField
    FlowPanel profileUpgradePanel;

    /**
     * Both flags start false, so the synchronize and upgrade buttons stay disabled until status
     * events have reported both connections as up.
     */
    private boolean jiqlConnected = false;
    private boolean daemonConnected = false;

    /**
     * This starting value falls into the default branch of the profile-state check, so prepare
     * buttons rendered before any prepared profile is known come up enabled.
     */
    private AgentStatusUI.ProfileStateUI latestPrepareState = AgentStatusUI.ProfileStateUI.PREPARED_FOR_SYNCHRONIZATION;
    private AgentProfileUI currentProfile;
    private AgentProfileUI preparedProfile;
    /**
     * profileState and agentState are filled only by daemon and full status events; until then
     * they are null, which the checks treat as disable-all for agent buttons and enable-prepare
     * for profile buttons.
     */
    private AgentStatusUI.ProfileStateUI profileState;
    private AgentStatusUI.AgentStateUI agentState;

    public AgentUpgradeWidget(final EventBus eventBus, final QLanguage language) {
        this.language = language;
        initWidget(uiBinder.createAndBindUi(this));

        currentProfileLabel.setText(language.get("label.agent.currentProfile"));
        preparedProfileLabel.setText(language.get("label.agent.preparedProfile"));
        availableProfilesLabel.setText(language.get("label.agent.availableProfiles"));

        eventBus.addHandler(AgentStatusEvent.TYPE, new AgentStatusEventHandler() {
            @Override
            public void onStatusUpdate(AgentStatusUI agentStatus) {
                // A daemon status updates the daemon flag, profiles and states; a full status also
                // updates the jiql flag; a jiql status updates only its flag and keeps the cached
                // profiles and states. The panels are then redrawn from the cache in every case.
                if (agentStatus instanceof DaemonStatusUI) {
                    DaemonStatusUI daemonStatus = (DaemonStatusUI) agentStatus;
                    daemonConnected = daemonStatus.isDaemonConnected();
                    preparedProfile = agentStatus.getPreparedProfile();
                    currentProfile = agentStatus.getCurrentProfile();
                    profileState = agentStatus.getProfileState();
                    agentState = agentStatus.getAgentState();

                } else if (agentStatus instanceof FullAgentStatusUI) {
                    FullAgentStatusUI fullAgentStatus = (FullAgentStatusUI) agentStatus;
                    daemonConnected = fullAgentStatus.isDaemonConnected();
                    preparedProfile = agentStatus.getPreparedProfile();
                    currentProfile = agentStatus.getCurrentProfile();
                    profileState = agentStatus.getProfileState();
                    agentState = agentStatus.getAgentState();
                    jiqlConnected = fullAgentStatus.isJiqlConnected();
                } else if (agentStatus instanceof JiqlStatusUI) {
                    JiqlStatusUI jiqlStatus = (JiqlStatusUI) agentStatus;
                    jiqlConnected = jiqlStatus.isJiqlConnected();
                }

                // The rows are re-rendered before the checks because the checks read whatever row
                // currently sits in each panel.
                renderPreparedProfile(preparedProfile, profileState);
                renderCurrentProfile(currentProfile,
                        AgentStatusUI.ProfileStateUI.DEPLOYED); // always deployed ( with certain state ) if current is set !
                // The agent-state check only touches the prepared-row panel and the profile-state
                // check only touches the available-profiles panel, so their order does not matter.
                checkButtonEnableState(agentState);
                checkButtonEnableState(profileState);
            }

            @Override
            public void onAgentStateUpdate(AgentStatusUI.AgentStateUI state) {
                // The buttons change here and the cached agentState follows, so later renders use
                // it. The next full status update sets the buttons from its own agent state again.
                agentState = state;
                checkButtonEnableState(state);
            }

            @Override
            public void onProfileStateUpdate(AgentStatusUI.ProfileStateUI state, AgentProfileUI profile) {
                // The cached preparedProfile and profileState are not changed here. The next
                // status event re-renders both panels from its own values.
                checkButtonEnableState(state);
                // clear prepare profile...
                if (AgentStatusUI.ProfileStateUI.DEPLOYED.equals(state)) {
                    renderPreparedProfile(null, state);
                    renderCurrentProfile(profile, state);
                } else {
                    // A null profile in a non-deployed state shows the "no prepared profile"
                    // label.
                    renderPreparedProfile(profile, state);
                }
                // A freshly rendered row has an enabled button, so the agent and connection check
                // runs after rendering.
                checkButtonEnableState(agentState);
            }
        });
    }

    /**
     * Compute Agent enabled state depending on the AgentStateUI.
     *
     * @param state agent state to guess button state.
     */
    void checkButtonEnableState(AgentStatusUI.AgentStateUI state) {
        // state unknown or not connected, disable buttons
        if (state == null || jiqlConnected == false || daemonConnected == false) {
            // Example: jiqlConnected true and daemonConnected false disable both buttons whatever
            // the agent state is.
            synchronizationEnabled(false);
            upgradeEnabled(false);
        } else {
            // While the agent is starting, stopping, stopped or resetting its database, nothing
            // may run. Resetting CFM logic or media still allows synchronization but not upgrade.
            // Any other state allows both.
            switch (state) {
                case STARTING:
                case STOPPING:
                case STOPPED:
                case RESETTING_DATABASE:
                    synchronizationEnabled(false);
                    upgradeEnabled(false);
                    break;
                case RESETTING_CFM_LOGIC:
                case RESETTING_CFM_MEDIA:
                    synchronizationEnabled(true);
                    upgradeEnabled(false);
                    break;
                default:
                    synchronizationEnabled(true);
                    upgradeEnabled(true);
            }
        }
    }

    /**
     * Compute Agent enabled state depending on the ProfileStateUI.
     *
     * @param state profile state to guess button state.
     */
    void checkButtonEnableState(AgentStatusUI.ProfileStateUI state) {
        // Check profile state...
        if (state == null) {
            // An unknown profile state is treated as idle, so preparing is allowed.
            preparationEnabled(true);

        } else {
            // Preparing is blocked only while a profile is synchronizing or deploying. For
            // example, after DEPLOY_FAILED or SYNCHRONIZATION_INTERRUPTED the prepare buttons are
            // enabled again.
            switch (state) {
                case SYNCHRONIZING:
                case DEPLOYING:
                    preparationEnabled(false);
                    break;
                default:
                    preparationEnabled(true);
            }
        }
    }

    /**
     * Every AgentUpgradeRow in the available-profiles panel gets the same state. Any other widget
     * there is skipped.
     */
    void preparationEnabled(boolean enabled) {
        if (profilesAvailablePanel.getWidgetCount() > 0) {
            for (int i = 0; i < profilesAvailablePanel.getWidgetCount(); i++) {
                Widget widget = profilesAvailablePanel.getWidget(i);

                if (widget instanceof AgentUpgradeRow) {
                    AgentUpgradeRow row = ((AgentUpgradeRow) widget);
                    row.setButtonEnabled(enabled);
                }
            }
        }
    }

    /**
     * Only the widget at index 0 is checked, because each prepared-row transition clears the panel
     * before adding its row. The action type test keeps this from touching an UPGRADE row, so the
     * agent-state check can call both setters without them overriding each other.
     */
    void synchronizationEnabled(boolean enabled) {
        // enable force sync button panel may have only 1 widget
        if (profileReadyPanel.getWidgetCount() > 0) {
            // first widget could be an error, button is a AgentUpgradeRow with SYNCRONIZE type action !
            if (profileReadyPanel.getWidget(0) instanceof AgentUpgradeRow) {
                AgentUpgradeRow row = (AgentUpgradeRow) profileReadyPanel.getWidget(0);
                if (AgentUpgradeRow.ActionType.SYNCHRONIZE.equals(row.getActionType())) {
                    row.setButtonEnabled(enabled);
                }
            }
        }
    }

    /**
     * This mirrors synchronizationEnabled for UPGRADE rows, which come from the SYNCHRONIZED and
     * DEPLOY_FAILED transitions. Rows built by other transitions never get the UPGRADE type.
     */
    void upgradeEnabled(boolean enabled) {
        // enable upgrade button
        if (profileReadyPanel.getWidgetCount() > 0) {
            // first widget could be an error, button is a AgentUpgradeRow with UPGRADE type action !
            if (profileReadyPanel.getWidget(0) instanceof AgentUpgradeRow) {
                AgentUpgradeRow row = (AgentUpgradeRow) profileReadyPanel.getWidget(0);
                if (AgentUpgradeRow.ActionType.UPGRADE.equals(row.getActionType())) {
                    row.setButtonEnabled(enabled);
                }
            }
        }
    }


    /**
     * Each dialog OK handler and the deploy-retry button call this presenter when clicked.
     */
    public void setPresenter(AgentEditPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * The panel is rebuilt from scratch, one PREPARE row per profile; an empty list leaves it
     * empty. The buttons are then set from latestPrepareState, not profileState, so they match the
     * last prepared profile that was actually rendered.
     */
    public void renderAvailableProfiles(List<AgentProfileUI> availableProfiles) {
        profilesAvailablePanel.clear();
        for (final AgentProfileUI profile : availableProfiles) {
            Button prepareButton = new ImageButton(language.get("label.agent.action.prepareProfile"), "/images/actions/packaging.png");
            AgentUpgradeRow row = new AgentUpgradeRow(profile, prepareButton, AgentUpgradeRow.ActionType.PREPARE);
            prepareButton.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // profile is final per loop pass, so each button confirms and sends its own
                    // profile.
                    showConfirmDialog("label.agent.action.prepareProfile", profile, AgentDetailsUI.ProfileActionUI.PREPARE_FOR_SYNCHRONIZATION);
                }
            });
            profilesAvailablePanel.add(row);
        }
        // check button state based on latest profile state...
        checkButtonEnableState(latestPrepareState);
    }

    /**
     * A null profile replaces the panel with a label and leaves latestPrepareState unchanged. For
     * a non-null profile the status text key is built from the state's name; for example,
     * SYNCHRONIZING gives "label.agentProfile.status.SYNCHRONIZING".
     */
    public void renderPreparedProfile(final AgentProfileUI profile, AgentStatusUI.ProfileStateUI state) {
        if (profile == null) {
            profileReadyPanel.clear();
            profileReadyPanel.add(new Label(language.get("label.agent.noPreparedProfile")));
        } else {
            // keep state, used for enable button state.
            latestPrepareState = state;

            // New widget each time to remove previous button !!!!
            final AgentUpgradeRow row = new AgentUpgradeRow(profile);
            row.setStatus(language.get("label.agentProfile.status." + state));
            // Only these six states add the new row to the panel. For any other state, such as
            // DEPLOYED, the row is built but not shown, and the panel keeps its previous content.
            if (AgentStatusUI.ProfileStateUI.PREPARED_FOR_SYNCHRONIZATION.equals(state)) {
                fromAvailableToPrepared(profile, row);
            } else if (AgentStatusUI.ProfileStateUI.SYNCHRONIZING.equals(state)) {
                fromPreparedToSynchronizing(row);
            } else if (AgentStatusUI.ProfileStateUI.SYNCHRONIZED.equals(state)) {
                fromSynchronizingToSynchronized(profile, row);
            } else if (AgentStatusUI.ProfileStateUI.SYNCHRONIZATION_INTERRUPTED.equals(state)) {
                fromSynchronizingToInterrupted(row);
            } else if (AgentStatusUI.ProfileStateUI.DEPLOYING.equals(state)) {
                fromSynchronizedToDeploying(row);
            } else if (AgentStatusUI.ProfileStateUI.DEPLOY_FAILED.equals(state)) {
                fromDeployingToDeployFailed(profile, row);
            }
        }
    }

    /**
     * A non-null profile is shown only for DEPLOYED. With any other state the panel is left as it
     * was. The status handler always passes DEPLOYED here.
     */
    public void renderCurrentProfile(final AgentProfileUI profile, AgentStatusUI.ProfileStateUI state) {
        if (profile == null) {
            profileUpgradePanel.clear();
            profileUpgradePanel.add(new Label(language.get("label.agent.noCurrentProfile")));
        } else {
            // only the deployed state is rendered as current profile
            if (AgentStatusUI.ProfileStateUI.DEPLOYED.equals(state)) {// New widget each time to remove previous button !!!!
                final AgentUpgradeRow row = new AgentUpgradeRow(profile);
                fromDeployingToDeployed(row);
            }
        }
    }

    /** ===========================
     *         TRANSITION TO ...
     *  ===========================
     */

    void fromAvailableToPrepared(final AgentProfileUI profile, AgentUpgradeRow row) {
        // The force-synchronize button sends FORCE_SYNCHRONIZATION after confirmation. It is typed
        // SYNCHRONIZE so that synchronizationEnabled can find it.
        Button forceSyncButton = new ImageButton(language.get("label.agent.action.sychronizeProfile"), "/images/actions/synchronize.png");
        forceSyncButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                showConfirmDialog("label.agent.action.sychronizeProfile", profile, AgentDetailsUI.ProfileActionUI.FORCE_SYNCHRONIZATION);
            }
        });

        row.setButton(forceSyncButton, AgentUpgradeRow.ActionType.SYNCHRONIZE);
        // Clearing before adding leaves exactly one row at index 0, which the enable setters
        // depend on.
        profileReadyPanel.clear();
        profileReadyPanel.add(row);
    }

    void fromPreparedToSynchronizing(AgentUpgradeRow row) {
        // No button is set, so the row shows only its loading state while synchronizing.
        row.setLoading(true);
        profileReadyPanel.clear();
        profileReadyPanel.add(row);
    }

    void fromSynchronizingToSynchronized(final AgentProfileUI profile, AgentUpgradeRow row) {
        Button upgradeButton = new ImageButton(language.get("label.agent.action.deployProfile"), "/images/actions/install.png");
        upgradeButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                showConfirmDialog("label.agent.action.deployProfile", profile, AgentDetailsUI.ProfileActionUI.DEPLOY);
            }
        });

        // The UPGRADE type puts this deploy button under upgradeEnabled, which the agent state
        // controls.
        row.setButton(upgradeButton, AgentUpgradeRow.ActionType.UPGRADE);
        profileReadyPanel.clear();
        profileReadyPanel.add(row);
    }


    /**
     * An interrupted synchronization shows only the status text, with no action button.
     */
    void fromSynchronizingToInterrupted(AgentUpgradeRow row) {
        profileReadyPanel.clear();
        profileReadyPanel.add(row);
    }

    void fromSynchronizedToDeploying(AgentUpgradeRow row) {
        row.setLoading(true);
        profileReadyPanel.clear();
        profileReadyPanel.add(row);
    }

    /**
     * The deployed row goes to the current-profile panel and carries no button.
     */
    void fromDeployingToDeployed(AgentUpgradeRow row) {
        profileUpgradePanel.clear();
        profileUpgradePanel.add(row);
    }

    void fromDeployingToDeployFailed(final AgentProfileUI profile, AgentUpgradeRow row) {
        // The retry button sends DEPLOY straight to the presenter, without the confirmation dialog
        // the other actions use.
        Button upgradeButton = new ImageButton(language.get("label.agent.profileDeployRetry"), "/images/actions/install.png");
        upgradeButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                presenter.sendProfileAction(profile, AgentDetailsUI.ProfileActionUI.DEPLOY);
            }
        });

        row.setButton(upgradeButton, AgentUpgradeRow.ActionType.UPGRADE);
        profileReadyPanel.clear();
        profileReadyPanel.add(row);
    }

    /** ===========================
     *         DIALOG
     *  ===========================
     */

    void showConfirmDialog(String label, final AgentProfileUI profile, final AgentDetailsUI.ProfileActionUI action) {
        // The label key gives the dialog title, and the same key plus ".confirm" gives the body.
        // For example, "label.agent.action.deployProfile" uses
        // "label.agent.action.deployProfile.confirm".
        Label dialogContent = new Label();
        dialogContent.setStyleName("agent-action-confirm");
        dialogContent.setText(language.get(label + ".confirm"));
        final DialogBoxClosable dialog = new DialogBoxClosable(language, language.get(label), dialogContent);

        dialog.addOkButton(language.get("label.ok"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // The action is sent before the dialog hides, and only when OK is clicked.
                presenter.sendProfileAction(profile, action);
                dialog.hide();
            }
        });

        dialog.center();
    }

}
