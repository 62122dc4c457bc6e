/*
 * Extends User with four access sets: branch ids, roles, modules and permissions, each starting
 * out empty.
 */
package com.raltarel.qp.api.connectors.dto;

import com.raltarel.qp.core.aaa.dto.User;

import java.util.HashSet;
import java.util.Set;

/**
 * A user with what the user may do: the branches, roles, application modules and permissions.
 */
public class Account extends User {

    private Set<Integer> branchIds = new HashSet<>();

    private Set<String> roles = new HashSet<>();

    private Set<String> modules = new HashSet<>();

    private Set<String> permissions = new HashSet<>();

    private static final long serialVersionUID = 1L;

    public Set<Integer> getBranchIds() {
        return branchIds;
    }

    /**
     * The setters store the given set as is, so it may be null or shared with the caller. The
     * getters return the live set, so callers can add to it directly.
     */
    public void setBranchIds(Set<Integer> branchIds) {
        this.branchIds = branchIds;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public Set<String> getModules() {
        return modules;
    }

    public void setModules(Set<String> modules) {
        this.modules = modules;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }
}
