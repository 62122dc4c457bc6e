/*
 * Enumerates the three group mapping kinds: role, branch and branch group.
 */
package com.raltarel.qp.domain.configuration.authmapping;

public enum GroupMappingType {
    ROLE,
    BRANCH,
    BRANCH_GROUP;
}
