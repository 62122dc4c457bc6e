/*
 * Exposes a subset of SecurityUtil's static lookups (user name, login realm, name, locale and text
 * direction of the current caller) as instance methods, each a direct delegation, so callers can
 * hold an object whose methods a subclass can override.
 */
package com.raltarel.qp.core.aaa.util;

/**
 * Wraps some security related calls.
 */
public class SecurityUtilWrapper {

    public String getCurrentUserName() {
        return SecurityUtil.getCurrentUserName();
    }

    public boolean isLdapUser() {
        return SecurityUtil.isLdapUser();
    }

    public boolean isPreAuthUser() {
        return SecurityUtil.isPreAuthUser();
    }

    public String getFirstName() {
        return SecurityUtil.getFirstName();
    }

    public String getLastName() {
        return SecurityUtil.getLastName();
    }

    public String getLocale() {
        return SecurityUtil.getLocale();
    }

    /**
     * Returns "rtl" or "ltr" from the session's "rtl" flag.
     */
    public String getDirection() {
        return SecurityUtil.getDirection();
    }
}
