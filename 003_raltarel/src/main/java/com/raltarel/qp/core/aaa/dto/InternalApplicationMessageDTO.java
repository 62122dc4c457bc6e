/*
 * Serializable message copy of an Application that keeps only its id and whether it is distributed
 * and a branch application.
 */
package com.raltarel.qp.core.aaa.dto;

import com.raltarel.qp.core.domain.aaa.Application;

import java.io.Serializable;

public class InternalApplicationMessageDTO implements Serializable {

    private String id;
    private Boolean distributed;
    private Boolean branchApp;

    public InternalApplicationMessageDTO() {
    }

    /**
     * Reads the three values once, so later changes to the application are not reflected. The
     * argument must not be null.
     */
    public InternalApplicationMessageDTO(final Application applicationJpa) {
        this.id = applicationJpa.getId();
        this.distributed = applicationJpa.isDistributed();
        this.branchApp = applicationJpa.isBranchApplication();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed;
    }

    public Boolean isBranchApp() {
        return branchApp;
    }

    public void setBranchApp(Boolean branchApp) {
        this.branchApp = branchApp;
    }
}
