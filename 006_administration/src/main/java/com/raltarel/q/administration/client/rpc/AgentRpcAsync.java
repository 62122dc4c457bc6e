/*
 * Async counterpart of AgentRpc: each method returns void and adds a trailing callback typed with
 * the sync method's return type. Overloads, argument types and generic parameters must match
 * AgentRpc exactly, or GWT rejects the pair.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.agent.AgentActionsAllowedUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentListUI;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import com.raltarel.qp.common.shared.domain.TupleUI;
import com.raltarel.qp.core.config.api.dto.BaseAgentDTO;
import com.raltarel.qp.core.config.api.dto.DaemonDTO;
import com.raltarel.qp.core.config.api.dto.JiqlDTO;

import java.util.List;
import java.util.Set;

public interface AgentRpcAsync {
	void getAgents(boolean isOrderAsc, AsyncCallback<ListSnapshotUI<AgentListUI>> callback);

	void getAgent(String id, AsyncCallback<AgentDetailsUI> callback);

	void getAgentFromBaseDTO(BaseAgentDTO agent, AsyncCallback<AgentDetailsUI> callback);

	/**
	 * Overload resolution happens at compile time from the argument's static type, so a DaemonDTO
	 * and a JiqlDTO call reach different server methods.
	 */
	void getAgentListItem(DaemonDTO daemon, AsyncCallback<AgentListUI> callback);
	void getAgentListItem(JiqlDTO jiql, AsyncCallback<AgentListUI> callback);

	void deleteAgent(String agentId, AsyncCallback<Void> callback);

	/**
	 * The callback's type argument must repeat the full nested generic return type of the sync
	 * method.
	 */
	void getAgentActivities(String agentId,
			AsyncCallback<List<TupleUI<String, String>>> callback);

	void getAgentsPerAllowedAction(Set<String> agentIds,
			AsyncCallback<AgentActionsAllowedUI> callback);
}
