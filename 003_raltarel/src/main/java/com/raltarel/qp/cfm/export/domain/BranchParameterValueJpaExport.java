/*
 * Exports a branch parameter value with its branch and parameter replaced by the branch name and
 * the parameter key. The copying constructor copies the value and id, then reads both names from
 * the source. The overridden id, branch and parameter accessors are @JsonIgnore, return null and
 * ignore writes.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterValueJpa;

public class BranchParameterValueJpaExport extends BranchParameterValueJpa {
  
  private String branchName;
  private String branchParameterKey;
  
  public BranchParameterValueJpaExport() {
    super();
  }
  
  public BranchParameterValueJpaExport(BranchParameterValueJpa branchParameterValue) {
    super();
    super.setValue(branchParameterValue.getValue());
    // The id is copied, but getId on this object returns null, so the id is not written to JSON.
    super.setId(branchParameterValue.getId());
    
    // The source must have both a branch and a parameter; each is dereferenced without a null
    // check.
    this.branchName = branchParameterValue.getBranch().getName();
    this.branchParameterKey = branchParameterValue.getBranchParameter().getParameterKey();
  }
  
  public String getBranchName() {
    return branchName;
  }
  
  public String getBranchParameterKey() {
    return branchParameterKey;
  }
  
  @JsonIgnore
  @Override
  public Integer getId() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setId(Integer id) {
  }
  
  @JsonIgnore
  @Override
  public BranchJpa getBranch() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setBranch(BranchJpa branch) {
  }
  
  @JsonIgnore
  @Override
  public BranchParameterJpa getBranchParameter() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setBranchParameter(BranchParameterJpa branchParameter) {
  }
  
}
