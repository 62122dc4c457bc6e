/*
 * Declares nineteen command categories as plain enum constants, with no fields, methods or
 * constructor arguments.
 */
package com.raltarel.qp.api.command;

public enum CommandType
{
    CFM,
    CFM_LOGIC,
    DAEMON,
    DEVICE_MANAGER,
    DEVICE,
    UNIT,
    QAGENT,
    TICKET,
    QAGENT_MANAGER,
    AAA,
    MEDIA,
    SYSTEM,
    STAT,
    FM,
    PROXY,
    CUSTOMER,
    GLOBAL_VARIABLE, 
    APPOINTMENT,
    MI;
}
