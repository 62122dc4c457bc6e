/*
 * Shows five image buttons, and each opens a confirmation before sending one agent action through
 * the presenter. Button enablement follows agent status events from the event bus. A full status
 * update refreshes the daemon-connected flag, applies the agent-state rules and then the
 * profile-state rules, so the profile state can narrow what the agent state allowed. After a
 * confirmed action every button is disabled until a later event reapplies the rules. setPresenter
 * must be called before any dialog's OK is clicked.
 */
package com.raltarel.q.administration.client.qagent.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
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
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.components.ImageButton;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;

/**
 * Presents agent actions: start, stop, reset database, reset cfm.
 */
public class AgentActionsWidget extends Composite {

    interface AgentActionsWidgetUiBinder extends UiBinder<Widget, AgentActionsWidget> {
    }

    private static AgentActionsWidgetUiBinder uiBinder = GWT
            .create(AgentActionsWidgetUiBinder.class);

    /**
     * Null until setPresenter runs; only the confirm dialog's OK handler reads it.
     */
    private AgentEditPresenter presenter;

    private QLanguage language;

    @UiField
    HTMLPanel container;

    /**
     * These buttons are built in initView rather than bound by UiBinder, so they stay null until
     * initView has run.
     */
    ImageButton startButton;
    ImageButton stopButton;
    ImageButton resetDatabaseButton;
    ImageButton resetCfmLogicButton;
    ImageButton resetCfmMediaButton;
    /**
     * Starts false. Until a status reporting a connected daemon arrives, an agent-state update
     * disables every button and a profile-state update changes nothing.
     */
    private boolean daemonConnected;

    public AgentActionsWidget(EventBus eventBus, QLanguage language) {
        this.language = language;
        // Binding must come first because initView adds the buttons to container, which only
        // exists after createAndBindUi.
        initWidget(uiBinder.createAndBindUi(this));
        initView();
        eventBus.addHandler(AgentStatusEvent.TYPE, new AgentStatusEventHandler() {

            @Override
            public void onStatusUpdate(AgentStatusUI agentStatus) {
                // Only these two status kinds carry the connection flag. Any other kind keeps the
                // last known value.
                if(agentStatus instanceof DaemonStatusUI) {
                    daemonConnected = ((DaemonStatusUI) agentStatus).isDaemonConnected();
                }else if(agentStatus instanceof FullAgentStatusUI) {
                    daemonConnected = ((FullAgentStatusUI) agentStatus).isDaemonConnected();
                }
                // The agent-state rule resets all five buttons first, then the profile rule may
                // override some. Example: agent STARTED with profile DEPLOYING enables stop and
                // both cfm resets, and the profile rule then disables all five.
                activeButtonsForState(agentStatus.getAgentState());
                activeButtonsForState(agentStatus.getProfileState());
            }

            @Override
            public void onAgentStateUpdate(AgentStatusUI.AgentStateUI agentState) {
                // The two single-state updates reuse the last known daemonConnected value instead
                // of refreshing it.
                activeButtonsForState(agentState);
            }

            @Override
            public void onProfileStateUpdate(AgentStatusUI.ProfileStateUI profileState, AgentProfileUI profile) {
                activeButtonsForState(profileState);
            }
        });
    }

    public void setPresenter(AgentEditPresenter presenter) {
        this.presenter = presenter;
    }

    /*
     * Buttons can be enabled depending on the state of the Agent or Assigned profile.
     * See {@link activeButtonsForState(AgentStatusUI.AgentStateUI state)} and {@link activeButtonsForState(AgentStatusUI.ProfileStateUI state)}
     */
    void initView() {

        // The label key serves as the button text, the dialog title and, with ".confirm" appended,
        // the dialog message.
        startButton = new ImageButton(language.get("label.agent.action.start"), "/images/actions/start.png");
        startButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                showConfirmDialog("label.agent.action.start", AgentDetailsUI.AgentActionUI.START);
            }
        });
        container.add(startButton);

        stopButton = new ImageButton(language.get("label.agent.action.stop"), "/images/actions/stop.png");
        stopButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                showConfirmDialog("label.agent.action.stop", AgentDetailsUI.AgentActionUI.STOP);
            }
        });
        container.add(stopButton);

        resetDatabaseButton = new ImageButton(language.get("label.agent.action.resetDatabase"), "/images/actions/database.png");
        resetDatabaseButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                showConfirmDialog("label.agent.action.resetDatabase", AgentDetailsUI.AgentActionUI.RESET_DATABASE);
            }
        });
        container.add(resetDatabaseButton);

        resetCfmLogicButton = new ImageButton(language.get("label.agent.action.resetCfmLogic"), "/images/actions/reload.png");
        resetCfmLogicButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                showConfirmDialog("label.agent.action.resetCfmLogic", AgentDetailsUI.AgentActionUI.RESET_CFM_LOGIC);
            }
        });
        container.add(resetCfmLogicButton);

        resetCfmMediaButton = new ImageButton(language.get("label.agent.action.resetCfmMedia"), "/images/actions/folder.png");
        resetCfmMediaButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                showConfirmDialog("label.agent.action.resetCfmMedia", AgentDetailsUI.AgentActionUI.RESET_CFM_MEDIA);
            }
        });
        container.add(resetCfmMediaButton);

    }

    /**
     * Every button is disabled first and then re-enabled per state, but only while the daemon is
     * connected. A null state leaves the buttons as they were. Example: STOPPED enables start and
     * reset database and leaves the other three disabled. A state outside the listed cases keeps
     * all five disabled.
     */
    public void activeButtonsForState(AgentStatusUI.AgentStateUI state) {
        if (state != null) {
            update(startButton, false);
            update(stopButton, false);
            update(resetCfmLogicButton, false);
            update(resetCfmMediaButton, false);
            update(resetDatabaseButton, false);

            if(daemonConnected) {
                switch (state) {
                    // With the state unknown, every action is offered.
                    case UNKNOWN:
                        update(startButton, true);
                        update(stopButton, true);
                        update(resetCfmLogicButton, true);
                        update(resetCfmMediaButton, true);
                        update(resetDatabaseButton, true);
                        break;
                    case STARTED:
                        update(stopButton, true);
                        update(resetCfmLogicButton, true);
                        update(resetCfmMediaButton, true);
                        break;
                    case STOPPED:
                        update(startButton, true);
                        update(resetDatabaseButton, true);
                        break;
                    // While the cfm media reset runs, only stop and cfm logic reset stay
                    // available.
                    case RESETTING_CFM_MEDIA:
                        update(stopButton, true);
                        update(resetCfmLogicButton, true);
                        break;
                    case RESETTING_CFM_LOGIC:
                        update(stopButton, true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Unlike the agent-state overload, nothing is reset first. Only DEPLOYING and SYNCHRONIZING
     * change buttons, and any other profile state leaves the agent rule's result in place. With
     * the daemon not connected this does nothing.
     */
    void activeButtonsForState(AgentStatusUI.ProfileStateUI state) {

        if (state != null && daemonConnected) {
            switch (state) {
                case DEPLOYING:
                    update(startButton, false);
                    update(stopButton, false);
                    update(resetCfmLogicButton, false);
                    update(resetCfmMediaButton, false);
                    update(resetDatabaseButton, false);
                    break;
                // Synchronizing allows stop and both cfm resets but blocks start and reset
                // database, whatever the agent state enabled.
                case SYNCHRONIZING:
                    update(startButton, false);
                    update(stopButton, true);
                    update(resetCfmLogicButton, true);
                    update(resetCfmMediaButton, true);
                    update(resetDatabaseButton, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing when the profile is prepared for synchronization. Otherwise it enables stop and
     * both cfm resets unless the profile is deploying or synchronizing. Start and reset database
     * are never touched. Example: a null profileState fails every equals check, so the three
     * buttons are enabled.
     */
    void updateView(AgentStatusUI.ProfileStateUI profileState) {
        if (!AgentStatusUI.ProfileStateUI.PREPARED_FOR_SYNCHRONIZATION.equals(profileState)) {
            boolean upgradingIdle = !AgentStatusUI.ProfileStateUI.DEPLOYING.equals(profileState) && !AgentStatusUI.ProfileStateUI.SYNCHRONIZING.equals(profileState);
            update(stopButton, upgradingIdle);
            update(resetCfmLogicButton, upgradingIdle);
            update(resetCfmMediaButton, upgradingIdle);
        }
    }

    /**
     * Confirm dialog for actions that may disturb the services.
     */
    void showConfirmDialog(String label, final AgentDetailsUI.AgentActionUI action) {
        // The message comes from the label key plus ".confirm", e.g.
        // label.agent.action.stop.confirm. The bare key titles the dialog.
        Label dialogContent = new Label();
        dialogContent.setStyleName("agent-action-confirm");
        dialogContent.setText(language.get(label + ".confirm"));
        final DialogBoxClosable dialog = new DialogBoxClosable(language, language.get(label), dialogContent);
        dialog.addOkButton(language.get("label.ok"), new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Disabling all five after sending means no further action can be picked until a
                // status event reapplies the state rules.
                presenter.sendAgentAction(action);
                update(startButton, false);
                update(stopButton, false);
                update(resetDatabaseButton, false);
                update(resetCfmLogicButton, false);
                update(resetCfmMediaButton, false);
                dialog.hide();
            }
        });
        dialog.center();
    }

    /**
     * A disabled button is also dimmed to 0.7 opacity. Clearing the inline opacity brings back the
     * stylesheet's look when it is enabled again.
     */
    void update(Button button, boolean enabled) {
        if (enabled) {
            button.getElement().getStyle().clearOpacity();
            button.setEnabled(true);
        } else {
            button.getElement().getStyle().setOpacity(0.7);
            button.setEnabled(false);
        }
    }
}
