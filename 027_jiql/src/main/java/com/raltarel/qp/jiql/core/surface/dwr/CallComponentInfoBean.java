/*
 * Plain data holder returned by CallComponent.getInfo, carrying a ticket number, a workstation
 * name and number, and a service id. Fields start null and the setters store values without
 * checks. The get/set pairs follow JavaBean naming, so bean-property serializers see all four
 * properties.
 */
package com.raltarel.qp.jiql.core.surface.dwr;

public class CallComponentInfoBean {

  private String ticketNumber;
  private String workstationName;
  private Integer workstationQLNumber;
  private Long serviceId;

  public String getTicketNumber() {
    return ticketNumber;
  }

  public void setTicketNumber(String ticketNumber) {
    this.ticketNumber = ticketNumber;
  }

  public String getWorkstationName() {
    return workstationName;
  }

  public void setWorkstationName(String workstationName) {
    this.workstationName = workstationName;
  }

  public Long getServiceId() {
    return serviceId;
  }
  
  public void setServiceId(Long serviceId) {
    this.serviceId = serviceId;
  } 

  public Integer getWorkstationQLNumber() {
    return workstationQLNumber;
  }

  public void setWorkstationQLNumber(Integer workstationQLNumber) {
    this.workstationQLNumber = workstationQLNumber;
  }
}
