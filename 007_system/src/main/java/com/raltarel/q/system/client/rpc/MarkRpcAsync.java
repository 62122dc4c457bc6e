/*
 * Callback form of MarkRpc that client code calls. GWT pairs each method with the MarkRpc method
 * of the same name, and the result or QGwtException reaches the callback instead of being
 * returned.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.system.shared.domain.MarkTypeUI;

import java.util.HashMap;
import java.util.List;

public interface MarkRpcAsync{
	void getVisibleMarkTypes(AsyncCallback<List<MarkTypeUI>> callback);
	void saveMarkType(MarkTypeUI markType, AsyncCallback<Void> callback);
	void getMarkType(Integer markTypeId, AsyncCallback<MarkTypeUI> callback);
	void getAllMarkCodes(AsyncCallback<HashMap<Integer, Integer>> callback);
}
