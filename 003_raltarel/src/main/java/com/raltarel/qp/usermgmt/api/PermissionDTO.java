/*
 * Carries one permission for role editing: its id, a level and a nullable checked flag.
 */
package com.raltarel.qp.usermgmt.api;

import java.io.Serializable;

/**
 * A permission of an application module, ticked when a role has it.
 */
public class PermissionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private Integer level;

    /**
     * Starts null, not false, so unboxing it before a caller sets it throws a
     * NullPointerException.
     */
    private Boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
}
