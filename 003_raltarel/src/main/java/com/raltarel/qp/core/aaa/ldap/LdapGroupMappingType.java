/*
 * Enum of three constants naming the kinds of LDAP group mapping: ROLE, BRANCH and BRANCH_GROUP.
 */
package com.raltarel.qp.core.aaa.ldap;

public enum LdapGroupMappingType {
    ROLE,
    BRANCH,
    BRANCH_GROUP
}
