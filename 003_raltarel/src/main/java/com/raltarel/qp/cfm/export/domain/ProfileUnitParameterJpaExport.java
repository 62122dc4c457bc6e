/*
 * Turns a UnitParameterJpa into an export object that names the branch profile, equipment profile
 * and profile unit it belongs to instead of linking them. The three-argument constructor copies
 * the parameter's own id, entity class, entity ids, identifier and value, then reads the three
 * names from the given profile unit and equipment profile. The id and numeric entity ids are
 * hidden from JSON, and entityNames is left for callers to fill through its setter.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;

import java.util.List;

public class ProfileUnitParameterJpaExport extends UnitParameterJpa {

	private String branchProfileName, equipmentProfileName, profileUnitName;
	private List<String> entityNames;

	public ProfileUnitParameterJpaExport() {
	}

	/**
	 * setId and setEntityIds are no-ops in this class, so the calls go to super explicitly so that
	 * the base fields are still filled.
	 */
	public ProfileUnitParameterJpaExport(UnitParameterJpa unitParameterJpa, ProfileUnitJpa profileUnit,
			EquipmentProfileJpa equipmentProfileJpa) {
		super.setId(unitParameterJpa.getId());
		super.setEntityClass(unitParameterJpa.getEntityClass());
		super.setEntityIds(unitParameterJpa.getEntityIds());
		super.setIdentifier(unitParameterJpa.getIdentifier());
		super.setValue(unitParameterJpa.getValue());
		branchProfileName = equipmentProfileJpa.getBranchProfile().getName();
		equipmentProfileName = equipmentProfileJpa.getName();
		profileUnitName = profileUnit.getName();
	}

	@JsonIgnore
	@Override public Integer getId() {
		return null;
	}

	@JsonIgnore
	@Override public void setId(Integer id) {
	}

	@JsonIgnore
	@Override public List<Integer> getEntityIds() {
		return null;
	}

	@JsonIgnore
	@Override public void setEntityIds(List<Integer> entityIds) {
	}

	public String getBranchProfileName() {
		return branchProfileName;
	}

	public String getEquipmentProfileName() {
		return equipmentProfileName;
	}

	public String getProfileUnitName() {
		return profileUnitName;
	}

	public List<String> getEntityNames() {
		return entityNames;
	}

	public void setEntityNames(List<String> entityNames) {
		this.entityNames = entityNames;
	}
}
