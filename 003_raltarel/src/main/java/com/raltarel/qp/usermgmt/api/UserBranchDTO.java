/*
 * Carries one branch of a user's branch tree with id, name, description and the two flags. Nothing
 * here holds parent or child links.
 */
package com.raltarel.qp.usermgmt.api;

import java.io.Serializable;

/**
 * A branch in the branch tree of a user: enabled when the administrator may change it, selected when assigned.
 */
public class UserBranchDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String name;

    private String description;

    /**
     * Both flags are Boolean and start null, so unboxing either one before it is set throws a
     * NullPointerException.
     */
    private Boolean enabled;

    private Boolean selected;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
