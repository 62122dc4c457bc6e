/*
 * Exports an ApplicationJpa as JSON without its module set: the constructor copies flags, URLs,
 * id, view index and version, while the module getter and setter are hidden from Jackson.
 */
package com.raltarel.qp.sysadm.config.export.domain.aaa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;

import java.util.Set;

public class ApplicationJpaExport extends ApplicationJpa {

    private static final long serialVersionUID = 1L;

    public ApplicationJpaExport() {
    }

    /**
     * Modules are not copied; ApplicationModuleJpaExport refers back to its application by
     * applicationId instead of being nested here.
     */
    public ApplicationJpaExport(ApplicationJpa applicationJpa) {
        super.setBranchApplication(applicationJpa.isBranchApplication());
        super.setDistributed(applicationJpa.isDistributed());
        super.setEnabled(applicationJpa.isEnabled());
        super.setIconUrl(applicationJpa.getIconUrl());
        super.setId(applicationJpa.getId());
        super.setUrl(applicationJpa.getUrl());
        super.setViewIndex(applicationJpa.getViewIndex());
        super.setVersion(applicationJpa.getVersion());
    }

    @JsonIgnore
    @Override
    public Set<ApplicationModule> getApplicationModules() {
        return super.getApplicationModules();
    }

    @JsonIgnore
    @Override
    public void setModules(Set<ApplicationModule> modules) {
        super.setModules(modules);
    }

}
