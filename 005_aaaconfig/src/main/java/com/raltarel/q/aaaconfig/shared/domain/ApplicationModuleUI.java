/*
 * Serializable module node in a role's application tree, carrying its own checked flag and the
 * permissions under it; modules sort by viewIndex.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of an application, checked when a role may use it, with its permissions; ordered by view index.
 */
public class ApplicationModuleUI implements IsSerializable, Comparable<ApplicationModuleUI> {

    private String id;
    private Integer viewIndex;
    private Boolean checked;
    /**
     * Starts empty so callers can add permissions without a null check; the setter replaces the
     * reference, and the getter hands out the live list.
     */
    private List<PermissionUI> permissions = new ArrayList<PermissionUI>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public List<PermissionUI> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<PermissionUI> permissions) {
        this.permissions = permissions;
    }

    public int compareTo(ApplicationModuleUI o) {
        // A null viewIndex on either side throws NullPointerException while sorting; equal indexes
        // compare equal.
        return getViewIndex().compareTo(o.getViewIndex());
    }
}
