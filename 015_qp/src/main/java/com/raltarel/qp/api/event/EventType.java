/*
 * Categories an Event reports through getEventType; DeviceEvent reports DEVICE.
 */
package com.raltarel.qp.api.event;

public enum EventType {
    CFM ,
    DEVICE, 
    CFM_CONFIG, 
    AAA_CONFIG, 
    SYS_CONFIG,
    CUSTOMER_JOURNEY,
    STAT,
    FM,
    GENERIC,
    CONNECTION,
    CMS,
    WIDGET,
    QAGENT,
    PUBLIC,
    UNIT,
    APPOINTMENT,
    DAEMON,
    MEDIA,
    APPLICATION,
    MI,
    CUSTOMER
}
