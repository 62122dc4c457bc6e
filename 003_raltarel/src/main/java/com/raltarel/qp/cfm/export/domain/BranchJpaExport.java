/*
 * Turns a branch into an export copy: its plain settings are copied, its two profiles become names
 * and its queue agent becomes an id. The copying constructor fills the inherited fields through
 * setters. The overridden profile, queue agent, id and unit accessors are @JsonIgnore and return
 * null, so Jackson writes the names in place of the linked entities.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;

import java.util.List;

public class BranchJpaExport extends BranchJpa {
  
  /**
   * Both name fields are filled only by the copying constructor; the class declares getters for
   * them but no setters.
   */
  private String branchProfileName;
  private String equipmentProfileName;
  
  public BranchJpaExport() {
    super();
  }
  
  public BranchJpaExport(BranchJpa branchJpa) {
    super();
    
    super.setName(branchJpa.getName());
    super.setDescription(branchJpa.getDescription());
    super.setEnabled(branchJpa.getEnabled());
    super.setTimeZone(branchJpa.getTimeZone());
    super.setMobileEnabled(branchJpa.getMobileEnabled());
    super.setOpeningHour(branchJpa.getOpeningHour());
    super.setClosingHour(branchJpa.getClosingHour());
    super.setBranchPrefix(branchJpa.getBranchPrefix());
    super.setSavedDate(branchJpa.getSavedDate());
    super.setSaveUser(branchJpa.getSaveUser());
    super.setProfileChanged(branchJpa.getProfileChanged());
    
    // agentId is an inherited field assigned directly, since setQueueAgent here drops its
    // argument. The source must have a queue agent, a branch profile and an equipment profile,
    // because each is dereferenced without a null check.
    this.agentId = branchJpa.getQueueAgent().getId();
    
    this.branchProfileName = branchJpa.getBranchProfile().getName();
    this.equipmentProfileName = branchJpa.getEquipmentProfile().getName();
  }
  
  public String getBranchProfileName() {
    return branchProfileName;
  }
  
  public String getEquipmentProfileName() {
    return equipmentProfileName;
  }
  
  @JsonIgnore
  @Override
  public BranchProfileJpa getBranchProfile() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setBranchProfile(BranchProfileJpa profile) {
  }
  
  @JsonIgnore
  @Override
  public EquipmentProfileJpa getEquipmentProfile() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setEquipmentProfile(EquipmentProfileJpa profile) {
  }
  
  @JsonIgnore
  @Override
  public QueueAgentJpa getQueueAgent() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setQueueAgent(QueueAgentJpa queueAgent) {
  }
  
  /**
   * Only the getter is hidden; setId is not overridden here, so the inherited setter still stores
   * an id.
   */
  @JsonIgnore
  @Override
  public Integer getId() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public List<BranchUnitJpa> getUnits() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setUnits(List<BranchUnitJpa> branchUnits) {
  }
  
}
