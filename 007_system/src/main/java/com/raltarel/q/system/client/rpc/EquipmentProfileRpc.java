/*
 * Declares the server calls for equipment profiles under one branch profile: listing, loading,
 * saving with unit removals and deleting. It also covers unit type lookup, creating a unit from a
 * type, selection lists for units, surface applications, queues, services, work profiles and
 * ticket templates, and a check before a profile unit is removed. The calls go to the
 * "equipmentProfiles" path relative to the module base.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.shared.domain.BasicUnitTypeUI;
import com.raltarel.q.system.shared.domain.EquipmentProfileListUI;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;

@RemoteServiceRelativePath("equipmentProfiles")
public interface EquipmentProfileRpc extends RemoteService {

	List<EquipmentProfileListUI> getEquipmentProfiles(Integer branchProfileId) throws QGwtException;
	/**
	 * The units to delete are passed as a separate list of ids, and the saved profile is returned.
	 */
	EquipmentProfileListUI saveEquipmentProfile(EquipmentProfileListUI dtoEquipmentProfile, List<Integer> unitsToDelete) throws QGwtException;
	EquipmentProfileListUI getEquipmentProfile(Integer id) throws QGwtException;
	void deleteEquipmentProfile(Integer id) throws QGwtException;
	List<BasicUnitTypeUI> getUnitTypes() throws QGwtException;
	/**
	 * The unit type is passed as a String. The server builds and returns a UnitUI for that type.
	 */
	UnitUI createUnitFromUnitType(String unitTypeEnum) throws QGwtException;
	List<SelectItemUI> getUnitOfType(String unitTypeEnum, Integer equipmentProfileId, UnitParameterUI parameter) throws QGwtException;
	List<SelectItemUI> getSurfaceApplications(Integer branchProfileId, UnitParameterUI parameter) throws QGwtException;
	List<SelectItemUI> getQueues(Integer branchProfileId) throws QGwtException;
	List<SelectItemUI> getServices(Integer branchProfileId) throws QGwtException;
	List<SelectItemUI> getWorkProfiles(Integer branchProfileId, UnitParameterUI parameter) throws QGwtException; 
	/**
	 * Returns nothing when the check passes. A refusal is reported by throwing QGwtException.
	 */
	void validateCanDeleteProfileUnit(Integer equipmentProfileId, Integer unitId) throws QGwtException;
	List<SelectItemUI> getTicketTemplates() throws QGwtException;
}
