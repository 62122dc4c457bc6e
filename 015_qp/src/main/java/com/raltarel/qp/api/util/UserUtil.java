/*
 * Holds constants about system users: the superadmin id and the two user statuses.
 */
package com.raltarel.qp.api.util;

/**
 * Shared facts about system users.
 */
public class UserUtil {

    /**
     * Id of the default installation user, superadmin.
     */
    public static final Integer SUPERADMIN_ID = 1;

    public enum UserStatus {
        ACTIVE,
        INACTIVE
    }
}
