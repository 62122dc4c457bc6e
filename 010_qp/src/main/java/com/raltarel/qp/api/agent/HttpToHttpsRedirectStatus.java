/*
 * Names eight redirect and keystore states, several marking changes that need a restart.
 */
package com.raltarel.qp.api.agent;

public enum HttpToHttpsRedirectStatus {
    ENABLED,
    ENABLED_REQUIRES_RESTART,
    DISABLED_REQUIRES_RESTART,
    DISABLED,
    INVALID_KEYSTORE,
    VALID_KEYSTORE_NO_REDIRECT,
    VALID_KEYSTORE_NO_REDIRECT_REQUIRES_RESTART,
    UNKNOWN;
}
