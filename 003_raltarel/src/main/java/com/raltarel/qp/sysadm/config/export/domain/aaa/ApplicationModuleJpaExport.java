/*
 * Exports an ApplicationModuleJpa as JSON with its parent application reduced to an id string. The
 * application reference and the permission set are hidden from Jackson and read as null, so the
 * JSON holds no nested entities; applicationId is captured at construction and can be set again on
 * deserialization.
 */
package com.raltarel.qp.sysadm.config.export.domain.aaa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.Permission;

import java.util.Set;

public class ApplicationModuleJpaExport extends ApplicationModuleJpa {

    private static final long serialVersionUID = 1L;

    private String applicationId;

    public ApplicationModuleJpaExport() {
    }

    public ApplicationModuleJpaExport(ApplicationModuleJpa applicationModuleJpa) {
        super.setId(applicationModuleJpa.getId());
        super.setDistributed(applicationModuleJpa.isDistributed());
        super.setEnabled(applicationModuleJpa.isEnabled());
        super.setIconUrl(applicationModuleJpa.getIconUrl());
        // Permissions are stored through the superclass setter, but the overriding getter below
        // returns null, so they never reach the JSON.
        super.setPermissions(applicationModuleJpa.getPermissions());
        super.setPrivilegeLevel(applicationModuleJpa.getPrivilegeLevel());
        super.setUrl(applicationModuleJpa.getUrl());
        super.setViewIndex(applicationModuleJpa.getViewIndex());

        this.applicationId = applicationModuleJpa.getApplicationId();
    }

    @JsonIgnore
    @Override
    public Application getApplication() {
        return null;
    }

    @JsonIgnore
    @Override
    public Set<Permission> getPermissions() {
        return null;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
}
