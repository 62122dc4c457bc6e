/*
 * Serializable holder for two sets of integer user ids, one for updated users and one for deleted
 * users.
 */
package com.raltarel.qp.core.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AgentUserUpdates implements Serializable {

    Set<Integer> updatedUsers;
    Set<Integer> deletedUsers;

    /**
     * Both sets start empty, so addUpdatedUsers works without any earlier setter call; adding the
     * same id twice keeps one entry.
     */
    public AgentUserUpdates() {
        updatedUsers = new HashSet<>();
        deletedUsers = new HashSet<>();
    }

    public Set<Integer> getUpdatedUsers() {
        return updatedUsers;
    }

    /**
     * Replaces the whole set. After a null is passed here, addUpdatedUsers throws
     * NullPointerException.
     */
    public void setUpdatedUsers(Set<Integer> updatedUsers) {
        this.updatedUsers = updatedUsers;
    }

    public void addUpdatedUsers(Integer updatedUser) {
        this.updatedUsers.add(updatedUser);
    }

    public Set<Integer> getDeletedUsers() {
        return deletedUsers;
    }

    public void setDeletedUsers(Set<Integer> deletedUsers) {
        this.deletedUsers = deletedUsers;
    }
}
