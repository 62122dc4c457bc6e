/*
 * Turns a ProfileUnitJpa into a form for Jackson export that names its related records instead of
 * nesting them. The two-argument constructor copies the unit's name and description. It reads the
 * branch-profile and equipment-profile names from the given EquipmentProfileJpa and the
 * global-unit name from the unit's GlobalUnitJpa. The overrides marked @JsonIgnore keep the id,
 * the GlobalUnitJpa link and the parameter list out of the JSON, so only names describe the
 * relations.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;

import java.util.List;

public class ProfileUnitJpaExport extends ProfileUnitJpa {

	private static final long serialVersionUID = 1L;

	private String branchProfileName, equipmentProfileName, globalUnitName;

	public ProfileUnitJpaExport() {
	}

	/**
	 * equipmentProfile, its branch profile and the unit's global unit must all be non-null, since
	 * each is dereferenced without a check.
	 */
	public ProfileUnitJpaExport(ProfileUnitJpa profileUnitJpa, EquipmentProfileJpa equipmentProfile) {
		super.setName(profileUnitJpa.getName());
		super.setDescription(profileUnitJpa.getDescription());
		branchProfileName = equipmentProfile.getBranchProfile().getName();
		globalUnitName = profileUnitJpa.getGlobalUnit().getName();
		equipmentProfileName = equipmentProfile.getName();
	}

	@JsonIgnore
	@Override public Integer getId() {
		return null;
	}

	@JsonIgnore
	@Override public void setId(Integer id) {
		super.setId(id);
	}

	@Override public String getName() {
		return super.getName();
	}

	@Override public void setName(String name) {
		super.setName(name);
	}

	@Override public String getDescription() {
		return super.getDescription();
	}

	@Override public void setDescription(String description) {
		super.setDescription(description);
	}

	public String getBranchProfileName() {
		return branchProfileName;
	}

	public String getEquipmentProfileName() {
		return equipmentProfileName;
	}

	@JsonIgnore
	@Override public GlobalUnitJpa getGlobalUnit() {
		return super.getGlobalUnit();
	}

	/**
	 * Discards its argument, and this class never sets the base link, so the global unit is
	 * represented only by globalUnitName.
	 */
	@JsonIgnore
	@Override public void setGlobalUnit(GlobalUnitJpa globalUnit) {
	}

	public String getGlobalUnitName() { return globalUnitName; }

	public void setGlobalUnitName(String globalUnitName) { this.globalUnitName = globalUnitName; }

	@JsonIgnore
	@Override public List<UnitParameterJpa> getParameters() {
		return null;
	}

	@JsonIgnore
	@Override public void setParameters(List<UnitParameterJpa> parameters) {
	}
}
