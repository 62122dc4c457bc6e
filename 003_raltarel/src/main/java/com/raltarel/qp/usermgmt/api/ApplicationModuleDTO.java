/*
 * Describes one module of an application for role editing: id, URL, icon, display position, state
 * flags and the permissions it offers. RoleDTO.checkModule sets checked on the instances nested in
 * a role's applications.
 */
package com.raltarel.qp.usermgmt.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A module of an application, ticked when a role opens it.
 */
public class ApplicationModuleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String url;

    private String iconUrl;

    /**
     * Nullable Integer position. Nothing here orders modules by it.
     */
    private Integer viewIndex;

    private Boolean enabled;

    private Boolean distributed;

    /**
     * A Boolean that starts null, so unboxing it before it is set throws a NullPointerException.
     */
    private Boolean checked;

    /**
     * Starts as an empty list. The getter hands out this list itself, so adding a PermissionDTO to
     * it adds to this module.
     */
    private List<PermissionDTO> permissions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getDistributed() {
        return distributed;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public List<PermissionDTO> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<PermissionDTO> permissions) {
        this.permissions = permissions;
    }
}
