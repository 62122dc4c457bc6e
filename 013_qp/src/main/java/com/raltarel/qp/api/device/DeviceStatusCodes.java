/*
 * Names the device status codes; the code 0 that a new DeviceState starts with matches UNKNOWN.
 */
package com.raltarel.qp.api.device;

public class DeviceStatusCodes {
    public static final int UNKNOWN = 0;
    public static final int ONLINE = 1;
    public static final int OFFLINE = 2;
}
