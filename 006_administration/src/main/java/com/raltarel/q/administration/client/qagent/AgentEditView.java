/*
 * Shows the detail page of one agent. Static captions are filled from the language bundle once;
 * after that the presenter pushes data through render, renderActivityHistory,
 * renderProfileSelections, renderUpdatedAgentState and renderLogFiles. render picks a branch by
 * the runtime type of the details object. It fills the id, name and host labels and, depending on
 * the branch, the Jiql and daemon connection rows, the upgrade widget and a toolbar holding the
 * actions widget. The upgrade, actions and logs widgets are built in the constructor, and
 * setPresenter hands all three the same presenter.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.administration.client.qagent.widget.AgentActionsWidget;
import com.raltarel.q.administration.client.qagent.widget.AgentLogsWidget;
import com.raltarel.q.administration.client.qagent.widget.AgentUpgradeWidget;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;
import com.raltarel.q.administration.shared.domain.agent.DaemonDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.FullAgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.JiqlDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.LogFileUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.shared.domain.TupleUI;

import java.util.Iterator;
import java.util.List;

public class AgentEditView extends Composite implements AgentEditPresenter.View {

    private static QagentEditViewUiBinder uiBinder = GWT.create(QagentEditViewUiBinder.class);

    private AgentEditPresenter presenter;

    private QLanguage language;

    @UiField InlineLabel infoHeadlineLabel;

    @UiField InlineLabel connectionsHeadlineLabel;

    @UiField InlineLabel activitiesHeadlineLabel;

    @UiField InlineLabel logsHeadlineLabel;

    @UiField InlineLabel upgradingHeadlineLabel;

    @UiField InlineLabel idLabel;

    @UiField InlineLabel nameLabel;

    @UiField InlineLabel hostLabel;

    @UiField InlineLabel versionLabel;

    @UiField InlineLabel statusLabel;

    @UiField InlineLabel daemonConnectionLabel;

    @UiField InlineLabel jiqlConnectionLabel;

    @UiField InlineLabel statusValueLabel;
    
    @UiField Image statusLoadingImage;

    @UiField InlineLabel idValueLabel;

    @UiField InlineLabel nameValueLabel;

    @UiField InlineLabel hostValueLabel;

    @UiField InlineLabel versionValueLabel;

    @UiField InlineLabel jiqlConnectionStateLabel;

    @UiField InlineLabel jiqlConnectionStateSinceLabel;

    @UiField InlineLabel daemonConnectionStateLabel;

    @UiField InlineLabel daemonConnectionStateSinceLabel;

    @UiField FlowPanel activityHistory;

    /**
     * Supplied by the constructor instead of the binder, so it has to exist before createAndBindUi
     * runs.
     */
    @UiField(provided = true) AgentUpgradeWidget upgradeWidget;

    /**
     * Not part of the template; it only appears when render places it in the toolbar for daemon or
     * full agents.
     */
    AgentActionsWidget actionsWidget;
    
    @UiField(provided = true) AgentLogsWidget logsWidget;

    public AgentEditView(QLanguage language, final EventBus eventBus) {
        this.language = language;

        // Provided fields must be non-null at binding time, so all three widgets are created
        // before createAndBindUi. actionsWidget is made here too so that setPresenter can reach
        // it.
        this.upgradeWidget = new AgentUpgradeWidget(eventBus, language);
        this.actionsWidget = new AgentActionsWidget(eventBus, language);
        this.logsWidget = new AgentLogsWidget(language);

        initWidget(uiBinder.createAndBindUi(this));
        // Captions can only be set after binding has assigned the label fields.
        initView();

        // Starts with a toolbar holding only the title; render replaces it with one that also
        // holds the actions widget when the agent supports actions.
        RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.queueAgent"));
    }

    private void initView() {
        infoHeadlineLabel.setText(language.get("label.information"));
        connectionsHeadlineLabel.setText(language.get("label.connections"));
        activitiesHeadlineLabel.setText(language.get("label.activityHistory"));
        logsHeadlineLabel.setText(language.get("label.logs"));
        upgradingHeadlineLabel.setText(language.get("label.upgrading"));

        idLabel.setText(language.get("label.id"));
        nameLabel.setText(language.get("label.name"));
        hostLabel.setText(language.get("label.host"));
        versionLabel.setText(language.get("label.version"));
        statusLabel.setText(language.get("label.status"));
        daemonConnectionLabel.setText(language.get("label.daemon"));
        jiqlConnectionLabel.setText(language.get("label.jiql"));
    }

    @Override
    public void setPresenter(final AgentEditPresenter presenter) {
        this.presenter = presenter;
        // The child widgets exist before any presenter does, so they get it passed on here.
        this.actionsWidget.setPresenter(presenter);
        this.upgradeWidget.setPresenter(presenter);
        this.logsWidget.setPresenter(presenter);
    }

    /**
     * Branches are tried in the order Jiql, daemon, full. An object matching none of them only
     * gets its id, name and host shown, and the history panel made visible.
     */
    @Override
    public void render(final AgentDetailsUI agent) {
        idValueLabel.setText(agent.getId());
        nameValueLabel.setText(agent.getName());
        hostValueLabel.setText(agent.getHost());

        if (agent instanceof JiqlDetailsUI) {
            JiqlDetailsUI jiqlDetailsUI = (JiqlDetailsUI) agent;

            renderJiqlConnection(jiqlDetailsUI);
            
            versionValueLabel.setText( jiqlDetailsUI.getJiqlVersion());

        } else if (agent instanceof DaemonDetailsUI) {

            // Daemon agents without action support get no toolbar actions and no upgrade data, and
            // their whole daemon connection row is hidden.
            if (agent.isActionsSupported()) {
                DaemonDetailsUI daemonDetailsUI = (DaemonDetailsUI) agent;

                boolean isDaemonConnected = daemonDetailsUI.isDaemonConnected();
                String daemonConnectionStateSince = daemonDetailsUI.getDaemonConnectionStateSince();

                // getAgentStatus() is dereferenced without a check, so it must return non-null for
                // these agents.
                AgentProfileUI preparedProfile = daemonDetailsUI.getAgentStatus().getPreparedProfile();
                AgentStatusUI.ProfileStateUI profileState = daemonDetailsUI.getAgentStatus().getProfileState();
                AgentProfileUI currentProfile = daemonDetailsUI.getAgentStatus().getCurrentProfile();

                AgentStatusUI agentStatusUI = daemonDetailsUI.getAgentStatus();

                renderDaemonConnection(isDaemonConnected, daemonConnectionStateSince);

                RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.queueAgent"),
                        actionsWidget);
                upgradeWidget.setVisible(true);
                upgradeWidget.renderPreparedProfile(preparedProfile, profileState);
                // The current profile is always shown with the DEPLOYED state, whatever state the
                // status reports for the prepared one.
                upgradeWidget.renderCurrentProfile(currentProfile, AgentStatusUI.ProfileStateUI.DEPLOYED);
                renderUpdatedAgentState(agentStatusUI);
            } else {
                daemonConnectionLabel.setVisible(false);
                daemonConnectionStateLabel.setVisible(false);
                daemonConnectionStateSinceLabel.setVisible(false);
            }

        } else if (agent instanceof FullAgentDetailsUI) {
            
            // Full agents combine the other two cases: the Jiql connection and version, plus the
            // daemon connection, toolbar actions and upgrade data.
            FullAgentDetailsUI fullDetailsUI = (FullAgentDetailsUI) agent;
            
            renderJiqlConnection(fullDetailsUI);
            
            versionValueLabel.setText( fullDetailsUI.getJiqlVersion());
            
            boolean isDaemonConnected = fullDetailsUI.isDaemonConnected();
            String daemonConnectionStateSince = fullDetailsUI.getDaemonConnectionStateSince();

            AgentProfileUI preparedProfile = fullDetailsUI.getAgentStatus().getPreparedProfile();
            AgentStatusUI.ProfileStateUI profileState = fullDetailsUI.getAgentStatus().getProfileState();
            AgentProfileUI currentProfile = fullDetailsUI.getAgentStatus().getCurrentProfile();

            AgentStatusUI agentStatusUI = fullDetailsUI.getAgentStatus();

            renderDaemonConnection(isDaemonConnected, daemonConnectionStateSince);

            RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.queueAgent"),
                    actionsWidget);
            upgradeWidget.setVisible(true);
            upgradeWidget.renderPreparedProfile(preparedProfile, profileState);
            upgradeWidget.renderCurrentProfile(currentProfile, AgentStatusUI.ProfileStateUI.DEPLOYED);
            renderUpdatedAgentState(agentStatusUI);
        }

        // Runs for every branch, so the history panel becomes visible after the first render.
        activityHistory.setVisible(true);
    }

    private void renderJiqlConnection(FullAgentDetailsUI fullAgentDetailsUI) {
        renderJiqlConnection(fullAgentDetailsUI.isJiqlConnected(), fullAgentDetailsUI.getJiqlConnectionStateSince());
    }

    private void renderJiqlConnection(JiqlDetailsUI agent) {
        renderJiqlConnection(agent.isJiqlConnected(), agent.getJiqlConnectionStateSince());
    }

    /**
     * Connected shows green text and disconnected shows #cc0000. A null timestamp leaves whatever
     * the since-label showed before instead of clearing it.
     */
    private void renderJiqlConnection(boolean isJiqlConnected, String jiqlConnectionStateSince) {
        if (isJiqlConnected) {
            jiqlConnectionStateLabel.setText(language.get("label.connected"));
            jiqlConnectionStateLabel.getElement().getStyle().setColor("green");
        } else {
            jiqlConnectionStateLabel.setText(language.get("label.disconnected"));
            jiqlConnectionStateLabel.getElement().getStyle().setColor("#cc0000");
        }

        if (jiqlConnectionStateSince != null)
            jiqlConnectionStateSinceLabel.setText(jiqlConnectionStateSince);
    }

    /**
     * Same colouring and null handling as renderJiqlConnection, applied to the daemon row.
     */
    private void renderDaemonConnection(boolean isDaemonConnected, String daemonConnectionStateSince) {
        if (isDaemonConnected) {
            daemonConnectionStateLabel.setText(language.get("label.connected"));
            daemonConnectionStateLabel.getElement().getStyle().setColor("green");
        } else {
            daemonConnectionStateLabel.setText(language.get("label.disconnected"));
            daemonConnectionStateLabel.getElement().getStyle().setColor("#cc0000");
        }

        if (daemonConnectionStateSince != null)
            daemonConnectionStateSinceLabel.setText(daemonConnectionStateSince);
    }

    @Override
    public void renderProfileSelections(final List<AgentProfileUI> profiles) {
        // Filters first, so the upgrade widget is only offered profiles whose isValid() is true.
        removeInvalidProfiles(profiles);
        upgradeWidget.renderAvailableProfiles(profiles);
    }

    /**
     * Removes through the iterator to avoid ConcurrentModificationException. The caller's list is
     * changed in place, so it must be modifiable.
     */
    private void removeInvalidProfiles(final List<AgentProfileUI> profiles) {
        Iterator<AgentProfileUI> agentIter = profiles.iterator();
        while (agentIter.hasNext()) {
            if (!agentIter.next().isValid())
                agentIter.remove();
        }
    }

    @Override
    public void renderActivityHistory(final List<TupleUI<String, String>> result) {
        // Rebuilds the whole list on every call. A date header is added whenever the date part
        // differs from the previous entry, so input ordered by date yields one header per day.
        activityHistory.clear();

        // The empty start value can never equal a 10-character date, so the first activity always
        // produces a header.
        String latestDate = "";
        for (final TupleUI<String, String> activity : result) {

            // Each first item must be at least 19 characters long: characters 0 to 9 are used as
            // the date and 11 to 18 as the time. A shorter string throws
            // StringIndexOutOfBoundsException.
            String nextDate = activity.getFirstItem().substring(0, 10);

            if (!nextDate.equals(latestDate)) {
                latestDate = nextDate;
                Label row = new Label(nextDate);
                row.getElement().getStyle().setFontSize(12.0, Style.Unit.PX);
                activityHistory.add(row);
            }

            String nextTime = activity.getFirstItem().substring(11, 19);

            // The second item is both the label key suffix and the source of the colour. For
            // example, a key ending in .failed or .disconnected shows red, .connected shows green
            // and .succeeded shows black; any other suffix keeps the grey default and turns
            // italic.
            Label row = new Label(nextTime + " " + language.get("label." + activity.getSecondItem()));
            String textColor = "#424242";

            if (activity.getSecondItem().endsWith(".succeeded"))
                textColor = "black";
            else if (activity.getSecondItem().endsWith(".connected"))
                textColor = "green";
            else if (activity.getSecondItem().endsWith(".failed")
                    || activity.getSecondItem().endsWith(".disconnected"))
                textColor = "#cc0000";
            else
                row.getElement().getStyle().setFontStyle(Style.FontStyle.ITALIC);

            row.getElement().getStyle().setColor(textColor);
            row.getElement().getStyle().setFontSize(12.0, Style.Unit.PX);
            activityHistory.add(row);
        }

        // the entry right after the first date header is the latest activity
        if (activityHistory.getWidgetCount() > 1) {
            // Widget 0 is always a header, so index 1 is the first activity row. A count above one
            // means at least one activity was added.
            activityHistory.getWidget(1).getElement().getStyle().setFontSize(13.0,
                    Style.Unit.PX);
        }

    }

    @Override
    public void renderUpdatedAgentState(final AgentStatusUI status) {
        // toString() of the status supplies the label key suffix. An empty string keeps the
        // previous status text, while the loading image still follows isOnGoing().
        final String statusString = status.toString();
        statusLoadingImage.setVisible(status.isOnGoing());
        if (!statusString.isEmpty()) {
            statusValueLabel.setText(language.get("label.agent.status." + statusString));
        }
    }

    @Override
    public void renderLogFiles(final List<LogFileUI> logfiles, String agentId) {
        // Delegates to the logs widget, passing the agent id along with the files.
        logsWidget.renderLogFiles(logfiles, agentId);
    }

    /**
     * Binder type for this view; GWT.create generates its implementation.
     */
    interface QagentEditViewUiBinder extends UiBinder<Widget, AgentEditView> {
    }
}
