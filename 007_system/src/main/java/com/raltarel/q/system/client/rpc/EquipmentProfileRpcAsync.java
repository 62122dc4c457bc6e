package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.system.shared.domain.BasicUnitTypeUI;
import com.raltarel.q.system.shared.domain.EquipmentProfileListUI;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;

/**
 * The client-side form of EquipmentProfileRpc. Each method mirrors a synchronous one, with the
 * same arguments followed by a callback of the boxed result type. GWT matches the methods by name
 * and signature, so the order here, which differs from EquipmentProfileRpc for getWorkProfiles,
 * does not matter. Results and any QGwtException arrive through onSuccess or onFailure after the
 * call returns.
 */
public interface EquipmentProfileRpcAsync {

	void getEquipmentProfiles(Integer branchProfileId, AsyncCallback<List<EquipmentProfileListUI>> asyncCallback);
	/**
	 * The callback gets the profile returned by the server after it applies the save and the unit
	 * deletions.
	 */
	void saveEquipmentProfile(EquipmentProfileListUI dtoEquipmentProfile, List<Integer> unitsToDelete, AsyncCallback<EquipmentProfileListUI> asyncCallback);
	void getEquipmentProfile(Integer id, AsyncCallback<EquipmentProfileListUI> asyncCallback);
	void deleteEquipmentProfile(Integer id, AsyncCallback<Void> asyncCallback);
	void getUnitTypes(AsyncCallback<List<BasicUnitTypeUI>> asyncCallback);
	void createUnitFromUnitType(String unitTypeEnum, AsyncCallback<UnitUI> asyncCallback);
	void getUnitOfType(String unitTypeEnum, Integer equipmentProfileId, UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> asyncCallback);
	void getSurfaceApplications(Integer branchProfileId, UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> asyncCallback);
	void getWorkProfiles(Integer branchProfileId, UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> asyncCallback);
	void getQueues(Integer branchProfileId, AsyncCallback<List<SelectItemUI>> asyncCallback);
	void getServices(Integer branchProfileId, AsyncCallback<List<SelectItemUI>> asyncCallback);
	/**
	 * onSuccess with a null Void means that deleting the unit may go ahead. A refusal comes
	 * through onFailure.
	 */
	void validateCanDeleteProfileUnit(Integer equipmentProfileId, Integer unitId, AsyncCallback<Void> asyncCallback);
	void getTicketTemplates(AsyncCallback<List<SelectItemUI>> asyncCallback);
}
