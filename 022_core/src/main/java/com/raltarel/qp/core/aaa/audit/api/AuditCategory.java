/*
 * Kinds of audited action; the validator picks its category-specific checks from these.
 */
package com.raltarel.qp.core.aaa.audit.api;

public enum AuditCategory {
    CREATE,
    READ,
    UPDATE,
    DELETE,
    FORM_LOGIN,
    BASIC_AUTH,
    LOGOUT,
    AGENT_CONFIGURATION,
    BRANCH_PUBLISH
}
