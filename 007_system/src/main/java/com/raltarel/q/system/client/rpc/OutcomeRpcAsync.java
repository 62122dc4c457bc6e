/*
 * Callback form of OutcomeRpc used by ServiceEditActivity; results arrive asynchronously in the
 * callback.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.List;

public interface OutcomeRpcAsync {
	void getOutcomes(AsyncCallback<List<IdAndNameUI>> callback);

	void createOutcome(String name, AsyncCallback<IdAndNameUI> callback);
}
