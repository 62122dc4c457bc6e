/*
 * Defines the short key strings that name the fields of a message: device, unit, command, address,
 * event, response, parameters, type and protocol version.
 */
package com.raltarel.qp.core.connection.msg;

public class QPMessageElements {
    public static final String DEVICE_ID = "did";
    public static final String UNIT_ID = "uid";
    public static final String COMMAND = "cmd";
    public static final String ADRESS = "at";
    public static final String EVENT = "evnt";
    public static final String RESPONSE = "rsp";
    public static final String PARAMETERS = "prm";
    public static final String TYPE = "type";
    public static final String PROTOCOL_VERSION = "ver";
    /**
     * Unlike the other keys, the user name key is written out in full rather than shortened.
     */
    public static final String USER_NAME="userName";
}
