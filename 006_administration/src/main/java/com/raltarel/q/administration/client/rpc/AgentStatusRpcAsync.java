/*
 * Async counterpart of AgentStatusRpc: it reads an agent's status, runs agent or profile actions,
 * and checks whether the connection states changed. Results and QGwtException failures both arrive
 * through the callback.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;

public interface AgentStatusRpcAsync {

	void getAgentStatus(String agentId, AsyncCallback<AgentStatusUI> callback);

	void performAgentAction(AgentDetailsUI.AgentActionUI action, String agentId, AsyncCallback<AgentStatusUI.AgentStateUI> callback);

	void performProfileAction(AgentDetailsUI.ProfileActionUI action, String agentId, Integer profileId,
			AsyncCallback<AgentStatusUI.ProfileStateUI> callback);

	/**
	 * The two booleans are the caller's last known states, and the callback receives a boxed
	 * Boolean.
	 */
	void connectionsChanged(String agentId, boolean jiqlConnected, boolean daemonConnected, AsyncCallback<Boolean> callback);

}
