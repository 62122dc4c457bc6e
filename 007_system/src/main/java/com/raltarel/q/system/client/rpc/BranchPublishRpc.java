/*
 * Declares the server calls for the branch publish screen: reading publish status rows, publishing
 * a set of rows and a license check. They are served at the "publish" path relative to the module
 * base.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.exception.QGwtMultipleExceptions;
import com.raltarel.q.system.shared.domain.BranchPublishRowUI;

import java.util.List;
import java.util.Set;

@RemoteServiceRelativePath("publish")
public interface BranchPublishRpc extends RemoteService {

	List<BranchPublishRowUI> getBranchPublishStatus() throws QGwtException;
	/**
	 * Failures arrive as one QGwtMultipleExceptions, so the client receives them through onFailure
	 * as a single exception.
	 */
	void publishBranches(Set<BranchPublishRowUI> branches) throws QGwtMultipleExceptions;
	/**
	 * This method declares no checked exception, unlike the other two.
	 */
	boolean checkLicense();
}
