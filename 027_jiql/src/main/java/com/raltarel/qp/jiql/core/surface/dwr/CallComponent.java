/*
 * Answers requests for call-component details by returning a CallComponentInfoBean with ticket,
 * workstation and service fields.
 */
package com.raltarel.qp.jiql.core.surface.dwr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallComponent {

  private static final Logger log = LoggerFactory.getLogger(CallComponent.class.getName());

  public CallComponentInfoBean getInfo(Long branchId, Integer workstationQLId) {
    CallComponentInfoBean callComponentInfoBean = new CallComponentInfoBean();

    return callComponentInfoBean;
  }
}
