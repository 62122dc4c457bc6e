/*
 * Exports an equipment profile with its name and description copied and its branch profile turned
 * into branchProfileName. Id, branch profile, units and branches are @JsonIgnore. Their getters
 * return null, and every one of their setters except setId discards writes.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;

import java.util.List;

public class EquipmentProfileJpaExport extends EquipmentProfileJpa {

  private static final long serialVersionUID = 1L;
  
  private String branchProfileName;

  public EquipmentProfileJpaExport() {
  }

  public EquipmentProfileJpaExport(EquipmentProfileJpa equipmentProfileJpa) {
    super.setName(equipmentProfileJpa.getName());
    super.setDescription(equipmentProfileJpa.getDescription());
    // The source must have a branch profile; it is dereferenced without a null check.
    this.branchProfileName = equipmentProfileJpa.getBranchProfile().getName();
  }
  
  @JsonIgnore
  @Override
  public Integer getId() {
    return null;
  }
  
  /**
   * Stores the id in the inherited field even though getId returns null, so the id never reaches
   * JSON.
   */
  @JsonIgnore
  @Override
  public void setId(Integer id) {
    super.setId(id);
  }

  /**
   * The name and description overrides only pass through to the parent and carry no annotation.
   */
  @Override
  public String getName() {
    return super.getName();
  }

  @Override
  public void setName(String name) {
    super.setName(name);
  }

  @Override
  public String getDescription() {
    return super.getDescription();
  }

  @Override
  public void setDescription(String description) {
    super.setDescription(description);
  }

  public String getBranchProfileName() {
    return branchProfileName;
  }

  public void setBranchProfileName(String branchProfileName) {
    this.branchProfileName = branchProfileName;
  }

  @JsonIgnore
  @Override
  public BranchProfileJpa getBranchProfile() {
    return null;
  }

  @JsonIgnore
  @Override
  public void setBranchProfile(BranchProfileJpa branchProfile) {
  }

  @JsonIgnore
  @Override
  public List<ProfileUnitJpa> getUnits() {
    return null;
  }

  @JsonIgnore
  @Override
  public void setUnits(List<ProfileUnitJpa> units) {
  }

  @JsonIgnore
  @Override
  public List<BranchJpa> getBranches() {
    return null;
  }

  @JsonIgnore
  @Override
  public void setBranches(List<BranchJpa> branches) {
  }
}
