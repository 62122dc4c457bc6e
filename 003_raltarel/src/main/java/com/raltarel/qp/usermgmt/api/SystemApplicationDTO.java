/*
 * Describes one application in a role's view: id, display position, enabled flag and its modules.
 * RoleDTO.checkModule searches these modules by module id.
 */
package com.raltarel.qp.usermgmt.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An application with its modules.
 */
public class SystemApplicationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private Integer viewIndex;

    private Boolean enabled;

    /**
     * Starts empty, and the getter returns this same list. checkModule skips an application only
     * when this list is set to null.
     */
    private List<ApplicationModuleDTO> modules = new ArrayList<>();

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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<ApplicationModuleDTO> getModules() {
        return modules;
    }

    public void setModules(List<ApplicationModuleDTO> modules) {
        this.modules = modules;
    }
}
