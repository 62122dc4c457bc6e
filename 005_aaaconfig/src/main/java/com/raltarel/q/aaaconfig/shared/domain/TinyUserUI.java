/*
 * Serializable summary of a user: names, account status and language description, with roles and
 * branches as plain strings rather than the nested objects UserUI holds.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class TinyUserUI implements IsSerializable {

    private String username;
    private String firstName;
    private String lastName;
    /**
     * Held as text, not as an enum or a flag.
     */
    private String accountStatus;
    private String languageDescription;
    /**
     * Starts empty, so a user with no roles gives an empty list, not null; the getter returns the
     * live list, so edits through it change this object.
     */
    private List<String> roles = new ArrayList<String>();
    /**
     * Same as roles: starts empty, the getter returns the live list, and the setter replaces it.
     */
    private List<String> branches = new ArrayList<String>();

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

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getLanguageDescription() {
        return languageDescription;
    }

    public void setLanguageDescription(String languageDescription) {
        this.languageDescription = languageDescription;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getBranches() {
        return branches;
    }

    public void setBranches(List<String> branches) {
        this.branches = branches;
    }
}
