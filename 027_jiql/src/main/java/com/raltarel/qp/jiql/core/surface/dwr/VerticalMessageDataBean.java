/*
 * Carries a service id and its message text between layers with no checks, so either value may be
 * null.
 */
package com.raltarel.qp.jiql.core.surface.dwr;

/**
 * Plain data holder for the vertical message of one service.
 */
public class VerticalMessageDataBean {

  private Integer serviceId;
  private String content;

  public Integer getServiceId() {
    return serviceId;
  }

  public void setServiceId(Integer serviceId) {
    this.serviceId = serviceId;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
