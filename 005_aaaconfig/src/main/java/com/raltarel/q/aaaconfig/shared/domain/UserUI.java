/*
 * Serializable full user record: account fields, active flag, language, roles, extra key and value
 * data and a branch group.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class UserUI implements IsSerializable {

    private Integer id;
    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String imageUrl;
    private String pinCode;
    /**
     * Boxed, so it is null until set, and unboxing it then throws NullPointerException.
     */
    private Boolean active;
    /**
     * Null until set.
     */
    private UserLanguageUI language;
    /**
     * Starts empty so roles can be added without a null check; the setter replaces the reference
     * and the getter returns the live list.
     */
    private List<RoleUI> roles = new ArrayList<RoleUI>();
    /**
     * Starts empty like roles; each entry is a UserDataUI key and value pair.
     */
    private List<UserDataUI> userData = new ArrayList<UserDataUI>();
    /**
     * One branch group object, not a list of branches; null until set.
     */
    private UserBranchGroupUI branches;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public UserLanguageUI getLanguage() {
        return language;
    }

    public void setLanguage(UserLanguageUI language) {
        this.language = language;
    }

    public List<RoleUI> getRoles() {
        return roles;
    }

    public void setRoles(List<RoleUI> roles) {
        this.roles = roles;
    }

    public List<UserDataUI> getUserData() {
        return userData;
    }

    public void setUserData(List<UserDataUI> userData) {
        this.userData = userData;
    }

    public UserBranchGroupUI getBranches() {
        return branches;
    }

    public void setBranches(UserBranchGroupUI branches) {
        this.branches = branches;
    }
}
