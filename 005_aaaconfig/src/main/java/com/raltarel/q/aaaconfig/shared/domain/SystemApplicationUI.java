/*
 * Serializable application node in a role's access tree, holding an enabled flag and its modules;
 * applications sort by viewIndex, as their modules do.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * An application a role can be given access to, with its modules; ordered by view index.
 */
public class SystemApplicationUI implements IsSerializable, Comparable<SystemApplicationUI> {

    private String id;
    private Integer viewIndex;
    private Boolean enabled;
    /**
     * Starts empty so modules can be added without a null check; the setter replaces the
     * reference, and the getter hands out the live list.
     */
    private List<ApplicationModuleUI> applicationModules = new ArrayList<ApplicationModuleUI>();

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

    public List<ApplicationModuleUI> getApplicationModules() {
        return applicationModules;
    }

    public void setApplicationModules(List<ApplicationModuleUI> applicationModules) {
        this.applicationModules = applicationModules;
    }

    public int compareTo(SystemApplicationUI o) {
        // A null viewIndex on either side throws NullPointerException; equal indexes compare
        // equal.
        return getViewIndex().compareTo(o.getViewIndex());
    }
}
