/*
 * Copies a GlobalVariable's name and value into a GlobalVariableJpa subtype for export; the
 * no-argument constructor leaves both unset for deserialization.
 */
package com.raltarel.qp.sysadm.config.export.domain;

import com.raltarel.qp.core.domain.connectors.GlobalVariable;
import com.raltarel.qp.core.domain.connectors.GlobalVariableJpa;

public class GlobalVariableJpaExport extends GlobalVariableJpa {

  public GlobalVariableJpaExport() {

  }

  public GlobalVariableJpaExport(GlobalVariable globalVariable) {
    setName(globalVariable.getName());
    setValue(globalVariable.getValue());
  }
}
