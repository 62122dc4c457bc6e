/*
 * Declares the GWT RPC contract at "qagents" for agent lists, details, deletion, activities and
 * per-action grouping of agents. BaseAgentDTO, DaemonDTO and JiqlDTO are sent as arguments, so
 * they must be GWT-serializable. Two getAgentListItem overloads build list rows from either a
 * daemon or a jiql DTO.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.agent.AgentActionsAllowedUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentListUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import com.raltarel.qp.common.shared.domain.TupleUI;
import com.raltarel.qp.core.config.api.dto.BaseAgentDTO;
import com.raltarel.qp.core.config.api.dto.DaemonDTO;
import com.raltarel.qp.core.config.api.dto.JiqlDTO;

import java.util.List;
import java.util.Set;

@RemoteServiceRelativePath("qagents")
public interface AgentRpc extends RemoteService {
	/**
	 * The boolean is the only input and the result is wrapped in a ListSnapshotUI.
	 */
	ListSnapshotUI<AgentListUI> getAgents(boolean isOrderAsc)
			throws QGwtException;

	AgentDetailsUI getAgent(String id) throws QGwtException;

	AgentDetailsUI getAgentFromBaseDTO(BaseAgentDTO agent) throws QGwtException;

	/**
	 * GWT RPC allows these two overloads because their parameter types differ, and the async
	 * interface repeats both.
	 */
	AgentListUI getAgentListItem(DaemonDTO daemon) throws QGwtException;
	AgentListUI getAgentListItem(JiqlDTO jiql) throws QGwtException;

	void deleteAgent(String agentId) throws QGwtException;

	/**
	 * Each activity comes back as a pair of strings.
	 */
	List<TupleUI<String, String>> getAgentActivities(String agentId)
			throws QGwtException;

	/**
	 * Takes a set of agent ids, so duplicate ids collapse before the call, and returns one
	 * AgentActionsAllowedUI for the whole set.
	 */
	AgentActionsAllowedUI getAgentsPerAllowedAction(Set<String> agentIds)
			throws QGwtException;
}
