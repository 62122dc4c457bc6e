/*
 * Declares the server calls for branch profiles: listing, saving, deleting, a services existence
 * check and a name lookup. GWT RPC pairs this interface with BranchProfileRpcAsync by name and
 * sends calls to the "branchprofiles" path relative to the module base URL.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.shared.domain.BranchProfileRowUI;

import java.util.List;

@RemoteServiceRelativePath("branchprofiles")
public interface BranchProfileRpc extends RemoteService {
	
	/**
	 * A QGwtException thrown on the server reaches the client through the callback's onFailure.
	 */
	List<BranchProfileRowUI> getBranchProfiles() throws QGwtException;
	void saveBranchProfile(BranchProfileRowUI branchProfile) throws QGwtException;
	void deleteBranchProfile(Integer branchProfileId) throws QGwtException;
	Boolean checkIfServicesExistsInSystem() throws QGwtException;

	/**
	 * Used to get branch profile name
	 */
	String getName(Integer id) throws QGwtException;
}
