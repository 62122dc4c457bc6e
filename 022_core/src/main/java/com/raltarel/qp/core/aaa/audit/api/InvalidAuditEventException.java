package com.raltarel.qp.core.aaa.audit.api;

/**
 * Checked exception thrown by the audit event validator; its message names the missing field.
 */
public class InvalidAuditEventException extends Exception {

    public InvalidAuditEventException() {
        super();
    }

    public InvalidAuditEventException(String message) {
        super(message);
    }

}
