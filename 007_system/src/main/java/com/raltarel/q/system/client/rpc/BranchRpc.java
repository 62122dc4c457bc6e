/*
 * Declares the server calls behind the branch screens. They cover loading, saving and deleting
 * branches and branch groups, and selection lists for queues, services, surface applications, work
 * profiles, unit types, unit identifiers and ticket templates. They also cover parameters, time
 * zones, publishing a configuration and a license check. The calls go to the "branches" path
 * relative to the module base. BranchRpcAsync must declare a matching method for each one.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.shared.branch.BranchSelectionsUI;
import com.raltarel.q.system.shared.domain.BranchGroupUI;
import com.raltarel.q.system.shared.domain.BranchListRowUI;
import com.raltarel.q.system.shared.domain.BranchParameterUI;
import com.raltarel.q.system.shared.domain.BranchUI;
import com.raltarel.q.system.shared.domain.BranchUnitUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;

@RemoteServiceRelativePath("branches")
public interface BranchRpc extends RemoteService {
	
	List<BranchListRowUI> getBranches() throws QGwtException;
	/**
	 * The saved branch is returned so that the client can use the server's version of the branch
	 * rather than the one it sent.
	 */
	BranchUI saveBranch(BranchUI dtoBranch) throws QGwtException;
	BranchUI getBranch(Integer id) throws QGwtException;
	/**
	 * The removeAssignedUsers flag is sent to the server together with the branch id.
	 */
	void deleteBranch(Integer id, boolean removeAssignedUsers) throws QGwtException;
	BranchSelectionsUI getSelections() throws QGwtException;
	List<BranchListRowUI> getBranchesForBranchProfile(Integer branchProfileId) throws QGwtException;
	/**
	 * All three ids are passed through to the server in this order, and the async form keeps the
	 * same order.
	 */
	List<BranchUnitUI> getBranchUnits(Integer branchId, Integer branchProfileId, Integer equipmentProfileId) throws QGwtException;
	List<SelectItemUI> getSurfaceApplications(Integer branchProfileId, UnitParameterUI filterParam) throws QGwtException; 
	List<SelectItemUI> getQueues(Integer branchProfileId) throws QGwtException; 
	List<SelectItemUI> getServices(Integer branchProfileId) throws QGwtException; 
	List<SelectItemUI> getUnitOfType(String unitTypeEnum, Integer equipmentProfileId, UnitParameterUI parameter) throws QGwtException;
	/**
	 * The unit type is given as a String, not an enum value, and the async form matches this.
	 */
	List<SelectItemUI> getUnitIdentifiers(String unitTypeEnum, Integer branchId, Integer equipmentProfileId) throws QGwtException;

	void publishConfiguration(Integer id) throws QGwtException;
	List<BranchGroupUI> getBranchGroups() throws QGwtException;
	void deleteBranchGroup(Integer id) throws QGwtException;
	/**
	 * The list returned is the server's result for the whole saved hierarchy, not the list that
	 * was sent.
	 */
	List<BranchGroupUI> saveBranchHierarchy(List<BranchGroupUI> dtoBranchGroups) throws QGwtException;
	List<SelectItemUI> getWorkProfiles(Integer branchProfileId, UnitParameterUI filterParam) throws QGwtException; 
	List<BranchParameterUI> getBranchParameters() throws QGwtException;
	/**
	 * This method and checkLicense declare no checked exception, unlike the rest of the interface.
	 */
	List<String> getTimeZones();
	boolean checkLicense();
	
	List<SelectItemUI> getTicketTemplates() throws QGwtException;
}
