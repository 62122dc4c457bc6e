/*
 * Maps a role id to its UsersPerBranch, giving a lookup by role and then by branch.
 */
package com.raltarel.qp.notification.integration.sms.domain;

import java.util.HashMap;
import java.util.Map;

public class UsersPerRole
{
    Map<Long, UsersPerBranch> users = null;

    public UsersPerRole()
    {
        users = new HashMap<>();
    }

    public UsersPerBranch getUsersForRolePerBranch(Long roleId)
    {
        return users.get(roleId);
    }

    /**
     * Replaces any earlier UsersPerBranch for the same role rather than merging with it.
     */
    public void addUsersPerBranch(Long roleId, UsersPerBranch usersPerBranch)
    {
        users.put(roleId, usersPerBranch);
    }
}
