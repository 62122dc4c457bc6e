/*
 * Carries one user between the user administration and its callers: identity and login fields,
 * status, language, roles, free key-value user data and the root of the user's branch tree. It
 * only holds values; nothing here checks them or links them to each other. The two lists start
 * empty, while language, status and branches stay null until set. Java serialization of a UserDTO
 * also writes the nested language, roles, user data and branch tree, since none of these fields is
 * transient.
 */
package com.raltarel.qp.usermgmt.api;

import com.raltarel.qp.api.util.UserUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user as edited in the user administration.
 */
public class UserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Integer, so it is null until the user has an id.
     */
    private Integer id;

    private String username;

    private String firstName;

    private String lastName;

    private String password;

    private String imageUrl;

    /**
     * Boxed, so an unset PIN is null rather than zero.
     */
    private Integer pinCode;

    private UserUtil.UserStatus status;

    private UserLanguageDTO language;

    /**
     * Getters return this live list, so adding to getRoles() changes the user; a setter can
     * replace it, null included.
     */
    private List<RoleDTO> roles = new ArrayList<>();

    private List<UserDataDTO> userData = new ArrayList<>();

    /**
     * Holds a single root group, not a list; the rest of the tree sits in that root's subGroups.
     */
    private UserBranchGroupDTO branches;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Integer getPinCode() {
        return pinCode;
    }

    public void setPinCode(Integer pinCode) {
        this.pinCode = pinCode;
    }

    public UserUtil.UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserUtil.UserStatus status) {
        this.status = status;
    }

    public UserLanguageDTO getLanguage() {
        return language;
    }

    public void setLanguage(UserLanguageDTO language) {
        this.language = language;
    }

    public List<RoleDTO> getRoles() {
        return roles;
    }

    public void setRoles(List<RoleDTO> roles) {
        this.roles = roles;
    }

    public List<UserDataDTO> getUserData() {
        return userData;
    }

    public void setUserData(List<UserDataDTO> userData) {
        this.userData = userData;
    }

    public UserBranchGroupDTO getBranches() {
        return branches;
    }

    public void setBranches(UserBranchGroupDTO branches) {
        this.branches = branches;
    }
}
