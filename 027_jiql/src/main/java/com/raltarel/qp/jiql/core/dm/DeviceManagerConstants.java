package com.raltarel.qp.jiql.core.dm;

/**
 * Constants for use by services in the device manager.
 */
public class DeviceManagerConstants {

    /**
     * SEPARATOR is a boxed Character; compare it with equals() or charValue().
     */
    public static final Character SEPARATOR = ':';

    public static final String DEVICE_CONTROLLER_SERVLET = "deviceControllerServer";

    public static final String SECURITY_SUBJECT = "__securitySubject";

    public static final String REALM = "__deviceRealm"; 
}
