/*
 * Lists the event categories an event can carry; a constant's name forms the second half of a
 * composite event key.
 */
package com.raltarel.qp.stat.kettle.configuration;

public enum KettleJobEventType {
    STAFF,
    SERVICE_POINT,
    VISIT,
    APPOINTMENT,
    AGENT_DAEMON,
    AGENT_JIQL,
    DEVICE_CONTROLLER,
    DEVICE

}
