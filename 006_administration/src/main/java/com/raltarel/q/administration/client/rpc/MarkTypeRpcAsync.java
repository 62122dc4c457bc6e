/*
 * Async twin of MarkTypeRpc; the save and delete callbacks are Void and get null on success.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.MarkTypeUI;

import java.util.List;

public interface MarkTypeRpcAsync {
	void getMarkTypes(AsyncCallback<List<MarkTypeUI>> callback);

	void saveMarkType(MarkTypeUI markType, boolean isNew, AsyncCallback<Void> callback);

	void deleteMarkType(Integer id, AsyncCallback<Void> callback);
}
