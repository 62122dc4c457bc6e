/*
 * Declares the contract between the agent list screen and its presenter. The View receives loading
 * state, list snapshots, single-row updates and deletions. The presenter side loads, opens and
 * deletes agents and runs agent or profile actions; AgentListActivity implements it.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.agent.AgentActionsAllowedUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentListUI;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;

import java.util.Set;

/**
 * Presenter interface of qAgent list view.
 */
public interface AgentListPresenter {

    /**
     * The view's action methods take a set of ids, while the presenter's take one agent id at a
     * time.
     */
    public interface View extends IsWidget {
        void initLoading();

        void displayQAgents(ListSnapshotUI<AgentListUI> snapshot);

        void updateQAgent(AgentListUI dto);

        void deleteAgent(String id);

        void getAllowedActions();

        void displayActionsAllowed(AgentActionsAllowedUI result);

        void performAgentActions(Set<String> ids, AgentDetailsUI.AgentActionUI action);
        
        void performProfileActions(Set<String> ids, AgentDetailsUI.ProfileActionUI action, Integer selectedProfile);
    }

    /**
     * isOrderAsc selects the sort order of the requested list.
     */
    void getAgents(boolean isOrderAsc);

    void showSelectedQagent(String id);

    void deleteQAgent(String id);

    void getActionsAllowed(Set<String> agentIds);

    void performAgentAction(String agentId, AgentDetailsUI.AgentActionUI action);

    void performProfileAction(String agentId, Integer profileId, AgentDetailsUI.ProfileActionUI action);
}
