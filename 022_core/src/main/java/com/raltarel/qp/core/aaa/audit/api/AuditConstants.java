/*
 * Shared keys and values for audit data: the map key for the serialized payload, keys for the host
 * parameters, principal labels, and a placeholder string made of one space.
 */
package com.raltarel.qp.core.aaa.audit.api;

public class AuditConstants {

    /**
     * Private constructor, because the class only holds constants.
     */
    private AuditConstants() {

    }

    public static final String PAYLOAD = "payload";

    public final static String SERVER_HOST_PARAMETER = "serverHost";
    public final static String REMOTE_HOST_PARAMETER = "remoteHost";
    public static final String PRINCIPAL = "principal";

    public static final String AUTHENTICATED = "authenticated";
    public static final String UNAUTHENTICATED = "unauthenticated";

    public static final String ORACLE_COMPATIBLE_EMPTY_STRING = " ";

}
