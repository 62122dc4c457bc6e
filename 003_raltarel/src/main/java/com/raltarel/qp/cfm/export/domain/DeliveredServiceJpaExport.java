/*
 * Exports a delivered service, reducing its service to the service's internal name and its
 * outcomes to their names. The copying constructor copies the name, then builds markNameList. The
 * id, service and outcome accessors are @JsonIgnore, return null and discard writes.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;

import java.util.ArrayList;
import java.util.List;

public class DeliveredServiceJpaExport extends DeliveredServiceJpa {
  
  private String serviceName;
  private List<String> markNameList;
  
  public DeliveredServiceJpaExport() {
    super();
  }
  
  public DeliveredServiceJpaExport(DeliveredServiceJpa deliveredService) {
    super();
    super.setName(deliveredService.getName());
    
    // Uses getInternalName of the service; the source must have a non-null service.
    this.serviceName = deliveredService.getService().getInternalName();
    this.createMarkNameList(deliveredService.getOutcomes());
  }
  
  /**
   * Outcomes M1 and M2 give ["M1","M2"]; a null outcome list leaves markNameList null rather than
   * empty.
   */
  private void createMarkNameList(List<MarkJpa> markList) {
    if (markList != null) {
      this.markNameList = new ArrayList<String>();
      for (MarkJpa mark : markList) {
        markNameList.add(mark.getName());
      }
    }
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
  public ServiceJpa getService() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setService(ServiceJpa service) {
  }
  
  @JsonIgnore
  @Override
  public List<MarkJpa> getOutcomes() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setOutcomes(List<MarkJpa> outcomes) {
  }
  
  public String getServiceName() {
    return serviceName;
  }
  
  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }
  
  public List<String> getMarkNameList() {
    return markNameList;
  }
  
  public void setMarkNameList(List<String> markNameList) {
    this.markNameList = markNameList;
  }
  
}
