/*
 * Async twin of ParameterRpc. Its methods are declared in a different order, which GWT allows
 * because it pairs them by name and signature.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.param.ParameterHolderUI;

import java.util.Map;

public interface ParameterRpcAsync {
	void getGlobalParameters(AsyncCallback<ParameterHolderUI> callback);

	void getAgentProfileParameters(Integer agentProfileId, AsyncCallback<ParameterHolderUI> callback);

	/**
	 * The callback is Void and receives null once the save succeeds.
	 */
	void saveGlobalParameters(Map<String, String> parameters, AsyncCallback<Void> callback);

	void getAgentProfileParametersForEditing(Integer agentProfileId, AsyncCallback<ParameterHolderUI> callback);
}
