package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.system.shared.branch.BranchSelectionsUI;
import com.raltarel.q.system.shared.domain.BranchGroupUI;
import com.raltarel.q.system.shared.domain.BranchListRowUI;
import com.raltarel.q.system.shared.domain.BranchParameterUI;
import com.raltarel.q.system.shared.domain.BranchUI;
import com.raltarel.q.system.shared.domain.BranchUnitUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;

/**
 * The client-side form of BranchRpc. Each method has the same name and argument types as its
 * synchronous counterpart, followed by an AsyncCallback of the boxed result type. GWT matches the
 * methods by name and signature, so the order they are declared in does not matter. Results and
 * any QGwtException arrive later through onSuccess or onFailure.
 */
public interface BranchRpcAsync {

	void getBranches(AsyncCallback<List<BranchListRowUI>> asyncCallback);
	void saveBranch(BranchUI dtoBranch, AsyncCallback<BranchUI> asyncCallback);
	void getBranch(Integer id, AsyncCallback<BranchUI> asyncCallback);
	/**
	 * The callback type is Void because deleteBranch returns void on the server. onSuccess
	 * receives null.
	 */
	void deleteBranch(Integer id, boolean removeAssignedUsers, AsyncCallback<Void> asyncCallback);
	void getSelections(AsyncCallback<BranchSelectionsUI> asyncCallback);
	void getBranchesForBranchProfile(Integer branchProfileId, AsyncCallback<List<BranchListRowUI>> asyncCallback);
	void getBranchUnits(Integer branchId, Integer branchProfileId, Integer equipmentProfileId, AsyncCallback<List<BranchUnitUI>> asyncCallback);
	/**
	 * The parameter name differs from the synchronous form, but only the type and position must
	 * match.
	 */
	void getSurfaceApplications(Integer branchProfileId, UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> asyncCallback);
	void getQueues(Integer branchProfileId, AsyncCallback<List<SelectItemUI>> asyncCallback);
	void getServices(Integer branchProfileId, AsyncCallback<List<SelectItemUI>> asyncCallback);
	void getUnitOfType(String unitTypeEnum, Integer equipmentProfileId, UnitParameterUI filterParam, AsyncCallback<List<SelectItemUI>> asyncCallback);
	void publishConfiguration(Integer id, AsyncCallback<Void> asyncCallback);
	void getBranchGroups(AsyncCallback<List<BranchGroupUI>> asyncCallback);
	void deleteBranchGroup(Integer id, AsyncCallback<Void> asyncCallback);
	void saveBranchHierarchy(List<BranchGroupUI> dtoBranchGroups, AsyncCallback<List<BranchGroupUI>> asyncCallback);
	void getWorkProfiles(Integer branchProfileId, UnitParameterUI filterParameter, AsyncCallback<List<SelectItemUI>> asyncCallback);
	void getBranchParameters(AsyncCallback<List<BranchParameterUI>> asyncCallback);
	void getTimeZones(AsyncCallback<List<String>> asyncCallback);
	/**
	 * The primitive boolean from the server arrives boxed as Boolean.
	 */
	void checkLicense(AsyncCallback<Boolean> asyncCallback);
	
	void getTicketTemplates(AsyncCallback<List<SelectItemUI>> asyncCallback);
	/**
	 * This is declared last, while getUnitIdentifiers sits among the selection methods in
	 * BranchRpc. Only the signature has to match.
	 */
	void getUnitIdentifiers(String unitTypeEnum, Integer branchId, Integer equipmentProfileId, AsyncCallback<List<SelectItemUI>> callback);
}
