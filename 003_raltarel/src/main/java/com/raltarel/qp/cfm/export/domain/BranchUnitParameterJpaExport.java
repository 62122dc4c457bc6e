/*
 * Exports a unit parameter together with the names of the branch, the branch's two profiles and
 * the branch unit it belongs to. The constructor copies id, entity class, entity ids, identifier
 * and value from the parameter, then reads the names from the given unit and branch. Id and entity
 * ids are hidden from JSON. entityNames is not set by the constructor and is filled only through
 * its setter.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;

import java.util.List;

public class BranchUnitParameterJpaExport extends UnitParameterJpa {
  
  private String branchProfileName;
  private String equipmentProfileName;
  
  private String branchUnitName;
  private String branchName;
  
  private List<String> entityNames;
  
  public BranchUnitParameterJpaExport() {
    super();
  }
  
  public BranchUnitParameterJpaExport(UnitParameterJpa unitParameterJpa, BranchUnitJpa branchUnit, BranchJpa branch) {
    super();
    
    super.setId(unitParameterJpa.getId());
    super.setEntityClass(unitParameterJpa.getEntityClass());
    // Copied through super because this class's setEntityIds drops its argument; getEntityIds here
    // still returns null, so the ids stay in memory but never reach JSON.
    super.setEntityIds(unitParameterJpa.getEntityIds());
    super.setIdentifier(unitParameterJpa.getIdentifier());
    super.setValue(unitParameterJpa.getValue());
    
    // The branch must have both a branch profile and an equipment profile; each is dereferenced
    // without a null check.
    this.branchProfileName = branch.getBranchProfile().getName();
    this.equipmentProfileName = branch.getEquipmentProfile().getName();
    this.branchUnitName = branchUnit.getName();
    this.branchName = branch.getName();
  }
  
  @JsonIgnore
  @Override
  public Integer getId() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setId(Integer id) {
    super.setId(id);
  }
  
  @JsonIgnore
  @Override
  public List<Integer> getEntityIds() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setEntityIds(List<Integer> entityIds) {
  }
  
  public String getBranchProfileName() {
    return branchProfileName;
  }
  
  public String getEquipmentProfileName() {
    return equipmentProfileName;
  }
  
  public String getBranchUnitName() {
    return branchUnitName;
  }
  
  public String getBranchName() {
    return branchName;
  }
  
  public List<String> getEntityNames() {
    return entityNames;
  }
  
  public void setEntityNames(List<String> entityNames) {
    this.entityNames = entityNames;
  }
  
}
