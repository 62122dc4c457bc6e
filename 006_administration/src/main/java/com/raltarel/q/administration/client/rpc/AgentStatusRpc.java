package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;
import com.raltarel.q.common.gwt.exception.QGwtException;

/**
 * Relative servlet path shared with the server mapping; the async twin is AgentStatusRpcAsync.
 */
@RemoteServiceRelativePath("agentStatus")
public interface AgentStatusRpc extends RemoteService {
	AgentStatusUI getAgentStatus(String agentId) throws QGwtException;

	/**
	 * Returns only the resulting agent state, not a full AgentStatusUI.
	 */
	AgentStatusUI.AgentStateUI performAgentAction(AgentDetailsUI.AgentActionUI action, String agentId) throws QGwtException;

	/**
	 * Perform the given action on specified profileId for specified agent.
	 */
	AgentStatusUI.ProfileStateUI performProfileAction(AgentDetailsUI.ProfileActionUI action, String agentId, Integer profileId) throws QGwtException;

	/**
	 * Fetch the connection states of a given agent; if they differ from the
	 * given ones then return true.
	 *
	 * @param jiqlConnected
	 *            - last known state of the agent's jiql connection
	 * @param daemonConnected
	 *            - last known state of the agent's daemon connection
	 */
	Boolean connectionsChanged(String agentId, boolean jiqlConnected, boolean daemonConnected) throws QGwtException;

}
