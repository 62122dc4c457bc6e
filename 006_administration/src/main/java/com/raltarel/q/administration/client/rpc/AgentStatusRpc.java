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
	 * Fetch the profiles configured on a given agent; if changes were detected
	 * then return true.
	 *
	 * @param wereConnected
	 *            - previous state of agent connection
	 * @param areConnected
	 *            - current state of agent connection
	 */
	Boolean connectionsChanged(String agentId, boolean wereConnected, boolean areConnected) throws QGwtException;

}
