/*
 * Carries one boolean telling whether a checked session is valid. from builds it in one call,
 * while the public no-argument constructor (valid defaults to false) and setValid allow
 * field-by-field filling.
 */
package com.raltarel.qp.core.aaa.dto;

import java.io.Serializable;

/**
 * Answer of the session check: whether the session token names a live session.
 */
public class SessionCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean valid;

    public SessionCheckResult() {
    }

    private SessionCheckResult(boolean valid) {
        this.valid = valid;
    }

    public static SessionCheckResult from(boolean valid) {
        return new SessionCheckResult(valid);
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
