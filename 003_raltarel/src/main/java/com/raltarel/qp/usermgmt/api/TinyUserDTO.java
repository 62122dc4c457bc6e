/*
 * Carries one user for listing, with account status as a string and roles and branches reduced to
 * sets of names. Nothing links back to the role or branch objects.
 */
package com.raltarel.qp.usermgmt.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A user as listed: names, language, account status, role and branch names.
 */
public class TinyUserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;

    private String firstName;

    private String lastName;

    private String languageDescription;

    private String accountStatus;

    /**
     * A HashSet, so a role name added twice is kept once, and the iteration order is not the order
     * in which names were added.
     */
    private Set<String> roles = new HashSet<>();

    /**
     * Follows the same rules as roles: it starts empty and drops duplicate names. The getter
     * returns this set itself, so callers add to it directly.
     */
    private Set<String> branches = new HashSet<>();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLanguageDescription() {
        return languageDescription;
    }

    public void setLanguageDescription(String languageDescription) {
        this.languageDescription = languageDescription;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public Set<String> getBranches() {
        return branches;
    }

    public void setBranches(Set<String> branches) {
        this.branches = branches;
    }
}
