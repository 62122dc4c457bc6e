/*
 * Groups users into lists keyed by branch id, adding one user at a time.
 */
package com.raltarel.qp.notification.integration.sms.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersPerBranch
{
    Map<Long, List<User>> usersPerBranch = new HashMap<>();

    /**
     * Returns null for a branch that has no users added.
     */
    public List<User> getUsersForBranch(Long branchId)
    {
        return usersPerBranch.get(branchId);
    }

    /**
     * Creates the list when a branch gets its first user; duplicates are kept, and a null branchId
     * is accepted as a HashMap key.
     */
    public void addUserPerBranch(Long branchId, User user)
    {
        List<User> users = usersPerBranch.get(branchId);
        if (users == null)
        {
            users = new ArrayList<>();
        }
        users.add(user);
        usersPerBranch.put(branchId, users);
    }
}
