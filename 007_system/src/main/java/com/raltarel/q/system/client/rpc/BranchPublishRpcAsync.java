package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.system.shared.domain.BranchPublishRowUI;

import java.util.List;
import java.util.Set;

/**
 * The asynchronous client form of BranchPublishRpc. Every method returns void and hands its result
 * to the callback, with the primitive boolean result boxed as Boolean.
 */
public interface BranchPublishRpcAsync {

	void getBranchPublishStatus(AsyncCallback<List<BranchPublishRowUI>> callback);
	void publishBranches(Set<BranchPublishRowUI> branches, AsyncCallback<Void> callback);
	void checkLicense(AsyncCallback<Boolean> callback);

}
