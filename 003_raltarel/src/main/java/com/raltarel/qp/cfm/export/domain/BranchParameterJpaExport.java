/*
 * Copies a branch parameter's key, validation pattern and view index into a fresh instance for
 * export; no other inherited field, the id included, is copied.
 */
package com.raltarel.qp.cfm.export.domain;

import com.raltarel.qp.core.domain.cfm.BranchParameterJpa;

public class BranchParameterJpaExport extends BranchParameterJpa {
  
  public BranchParameterJpaExport() {
    super();
  }
  
  public BranchParameterJpaExport(BranchParameterJpa branchParameter) {
    super.setParameterKey(branchParameter.getParameterKey());
    super.setValidationPattern(branchParameter.getValidationPattern());
    super.setViewIndex(branchParameter.getViewIndex());
  }
}
