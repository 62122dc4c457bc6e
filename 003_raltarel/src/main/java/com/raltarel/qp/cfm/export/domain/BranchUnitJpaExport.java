/*
 * Exports a branch unit by copying its unit count and disabled flag and swapping its profile unit
 * and branch for their names. The constructor calls addIdentifiers, which wraps each source
 * identifier in a BranchUnitIdentiferJpaExport and stores the results in identifiersExport.
 * Jackson writes that list because the inherited getIdentifiers is @JsonIgnore. Id, name, profile
 * unit and parameters are hidden too, and the profile unit and parameter setters drop their input.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;

import java.util.ArrayList;
import java.util.List;

public class BranchUnitJpaExport extends BranchUnitJpa {
  
  private static final long serialVersionUID = 1L;
  
  private String branchName;
  private String profileUnitName;
  /**
   * Stands in for the inherited identifier list in JSON; each addIdentifiers call rebuilds it from
   * scratch.
   */
  private List<BranchUnitIdentiferJpaExport> identifiersExport;
  
  public BranchUnitJpaExport() {
    super();
  }
  
  /**
   * The branch is passed in separately rather than read from the unit, and only its name is used.
   */
  public BranchUnitJpaExport(BranchUnitJpa branchUnit, BranchJpa branch) {
    super();
    super.setNumberOfUnits(branchUnit.getNumberOfUnits());
    super.setDisabled(branchUnit.getDisabled());
    
    this.profileUnitName = branchUnit.getProfileUnit().getName();
    this.branchName = branch.getName();
    
    this.addIdentifiers(branchUnit, branch);
  }
  
  /**
   * The branch argument is not read here. An empty identifier list gives an empty export list; the
   * source list must not be null, since it is iterated directly.
   */
  private void addIdentifiers(BranchUnitJpa branchUnit, BranchJpa branch) {
    this.identifiersExport = new ArrayList<>();
    
    for (BranchUnitIdentifierJpa identiferItem : branchUnit.getIdentifiers()) {
      BranchUnitIdentiferJpaExport exportIdentifier = new BranchUnitIdentiferJpaExport(identiferItem);
      this.identifiersExport.add(exportIdentifier);
    }
  }
  
  @JsonIgnore
  @Override
  public Integer getId() {
    return null;
  }
  
  
  /**
   * Unlike getId, this setter still stores the id in the inherited field; the id is only hidden
   * from JSON.
   */
  @JsonIgnore
  @Override
  public void setId(Integer id) {
    super.setId(id);
  }
  
  @JsonIgnore
  @Override
  public String getName() {
    return null;
  }

  public void setProfileUnitName(String profileUnitName) {
    this.profileUnitName = profileUnitName;
  }
  
  public String getProfileUnitName() {
    return profileUnitName;
  }
  
  @JsonIgnore
  @Override
  public ProfileUnitJpa getProfileUnit() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setProfileUnit(ProfileUnitJpa profileUnit) {
  }
  
  @JsonIgnore
  @Override
  public List<UnitParameterJpa> getParameters() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setParameters(List<UnitParameterJpa> parameters) {
  }
  
  @JsonIgnore
  @Override
  public List<BranchUnitIdentifierJpa> getIdentifiers() {
    return super.getIdentifiers();
  }
  
  public List<BranchUnitIdentiferJpaExport> getIdentifiersExport() {
    return identifiersExport;
  }
  
  public void setIdentifiersExport(List<BranchUnitIdentiferJpaExport> identifiersExport) {
    this.identifiersExport = identifiersExport;
  }

  public String getBranchName() {
    return branchName;
  }

  public void setBranchName(String branchName) {
    this.branchName = branchName;
  }
  
}
