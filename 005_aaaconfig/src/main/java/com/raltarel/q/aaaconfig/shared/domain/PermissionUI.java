/*
 * Serializable permission with a level and a checked flag; permissions sort by level.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A permission of an application module at a given level; ordered by level.
 */
public class PermissionUI implements IsSerializable, Comparable<PermissionUI> {

    private String id;
    private Integer level;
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

    public int compareTo(PermissionUI o) {
        // A null level on either side throws NullPointerException; equal levels compare equal.
        return getLevel().compareTo(o.getLevel());
    }
}
