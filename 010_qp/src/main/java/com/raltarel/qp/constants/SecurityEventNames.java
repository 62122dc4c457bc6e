package com.raltarel.qp.constants;

/**
 * Names of security configuration events.
 */
public class SecurityEventNames {

    // Security Config has started to publish
    public static final String STARTED_SECURITY_CONFIGURATION_PUBLISH = "STARTED_SECURITY_CONFIGURATION_PUBLISH";

    // Security Config has finished the publish
    public static final String FINISHED_SECURITY_CONFIGURATION_PUBLISH = "FINISHED_SECURITY_CONFIGURATION_PUBLISH";

    // Security Config publish
    public static final String SECURITY_CONFIGURATION_PUBLISH = "SECURITY_CONFIGURATION_PUBLISH";
}
