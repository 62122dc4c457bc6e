/*
 * Serializable message copy of an application module: its id plus a nested copy of its
 * application, when the module has one.
 */
package com.raltarel.qp.core.aaa.dto;

import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;

import java.io.Serializable;

public class InternalApplicationModuleMessageDTO implements Serializable {

    private String id;

    private InternalApplicationMessageDTO application;

    public InternalApplicationModuleMessageDTO() {
    }

    /**
     * A module without an application leaves application null, so readers of getApplication must
     * handle null.
     */
    public InternalApplicationModuleMessageDTO(final ApplicationModuleJpa moduleJpa) {
        this.id = moduleJpa.getId();
        if (moduleJpa.getApplication() != null) {
            this.application = new InternalApplicationMessageDTO(moduleJpa.getApplication());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public InternalApplicationMessageDTO getApplication() {
        return application;
    }

    public void setApplication(InternalApplicationMessageDTO application) {
        this.application = application;
    }
}
