/*
 * Copies a device type's id, name and parameters into an export instance. getParameterNames still
 * returns the inherited value but is @JsonIgnore, so that set is left out of the JSON.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;

import java.util.Set;

public class DeviceTypeJpaExport extends DeviceTypeJpa {
  
  public DeviceTypeJpaExport() {
    super();
  }
  
  public DeviceTypeJpaExport(DeviceTypeJpa exportItem) {
    super();
    this.setId(exportItem.getId());
    this.setName(exportItem.getName());
    this.setParameters(exportItem.getParameters());
  }
  
  @JsonIgnore
  @Override
  public Set<String> getParameterNames() {
    return super.getParameterNames();
  }
}
