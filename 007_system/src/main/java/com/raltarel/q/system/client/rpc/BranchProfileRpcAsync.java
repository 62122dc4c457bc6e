package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.system.shared.domain.BranchProfileRowUI;

import java.util.List;

/**
 * The client-side form of BranchProfileRpc. Each method takes the same arguments plus an
 * AsyncCallback, and the result type is boxed, so void becomes Void and boolean becomes Boolean.
 */
public interface BranchProfileRpcAsync {

	void getBranchProfiles(AsyncCallback<List<BranchProfileRowUI>> callback);
	/**
	 * The call returns at once. Success or failure is reported later through the callback.
	 */
	void saveBranchProfile(BranchProfileRowUI branchProfile, AsyncCallback<Void> callback);
	void deleteBranchProfile(Integer branchProfileId, AsyncCallback<Void> callback);
	void checkIfServicesExistsInSystem(AsyncCallback<Boolean> callback);
	void getName(Integer id, AsyncCallback<String> callback);

}
