/*
 * Exports a branch unit identifier with only its name and logic id copied. The id and owning
 * branch unit getters are @JsonIgnore but still return the inherited values, so both stay in
 * memory yet are left out of the JSON.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;

public class BranchUnitIdentiferJpaExport extends BranchUnitIdentifierJpa {
  
  public BranchUnitIdentiferJpaExport() {
    super();
  }
  
  public BranchUnitIdentiferJpaExport(BranchUnitIdentifierJpa identifier) {
    super();
    setName(identifier.getName());
    setLogicId(identifier.getLogicId());
  }
  
  @JsonIgnore
  @Override
  public Integer getId() {
    return super.getId();
  }
  
  @JsonIgnore
  @Override
  public BranchUnitJpa getBranchUnit() {
    return super.getBranchUnit();
  }
}
