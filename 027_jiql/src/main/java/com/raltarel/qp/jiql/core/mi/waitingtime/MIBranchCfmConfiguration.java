/*
 * Mutable holder that groups one branch's id and name with its services and work profiles. It is
 * filled through setters and read through getters, does no computation and keeps no rule between
 * its fields, so any field may be null until it is set.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

/**
 * Services and work profiles of one branch, as used by the waiting time calculation.
 */
public class MIBranchCfmConfiguration {

    private Integer branchId;
    private String branchName;
    /**
     * Held by reference, because the setter only assigns, so later changes to the passed object
     * show through this holder.
     */
    private MIBranchServices services;
    private MIBranchWorkProfiles workProfiles;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public MIBranchServices getServices() {
        return services;
    }

    public void setServices(MIBranchServices services) {
        this.services = services;
    }

    public MIBranchWorkProfiles getWorkProfiles() {
        return workProfiles;
    }

    public void setWorkProfiles(MIBranchWorkProfiles workProfiles) {
        this.workProfiles = workProfiles;
    }
}
