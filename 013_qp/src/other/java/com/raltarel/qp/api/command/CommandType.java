/*
 * Names the command categories; each value has no fields or behaviour beyond its name.
 */
package com.raltarel.qp.api.command;

public enum CommandType {
  CFM, DEVICE_MANAGER, DEVICE, UNIT, QAGENT, TICKET,
  QAGENT_MANAGER, AAA, MEDIA, SYSTEM, STAT, FM, PROXY, CFM_CONFIG, CUSTOMER,
  GLOBAL_VARIABLE, APPOINTMENT;
}
