/*
 * Contract between the agent edit activity and its view. The presenter side takes user actions on
 * the agent, its profiles and its logs, and the nested View renders details, history, profiles,
 * state and log files.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI.AgentActionUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI.ProfileActionUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;
import com.raltarel.q.administration.shared.domain.agent.LogFileUI;
import com.raltarel.qp.common.shared.domain.TupleUI;

import java.util.List;

public interface AgentEditPresenter {
    void sendAgentAction(AgentActionUI action);
    void sendProfileAction(AgentProfileUI profile, ProfileActionUI action    );
	void prepareLogs();
	void fetchLog(String logName);

    interface View extends IsWidget {

        void setPresenter(AgentEditPresenter agentEditPresenter);

        void render(AgentDetailsUI details);

        void renderActivityHistory(List<TupleUI<String, String>> history);

        void renderProfileSelections(List<AgentProfileUI> profiles);

        /**
         * Receives statuses in which either the agent part or the profile part may be null,
         * depending on which action produced them.
         */
        void renderUpdatedAgentState(AgentStatusUI newAgentState);

		/**
		 * result is null when the log fetch failed.
		 */
		void renderLogFiles(List<LogFileUI> result, String agentId);
	}
}
