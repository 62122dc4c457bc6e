package com.raltarel.qp.constants;

/**
 * Parameter names of security configuration events.
 */
public class SecurityEventParameterNames {

    // key store
    public static final String KEY_STORE = "keyStore";

    // last update timestamp
    public static final String UPDATE_TIME_STAMP = "updateTimeStamp";

    /**
     * Key for the security configuration itself, next to the key store and timestamp keys.
     */
    public static final String SECURITY_CONFIG = "securityConfig";
}
