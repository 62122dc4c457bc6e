/*
 * Mutable holder pairing a branch id with the id of its published configuration. Both fields are
 * nullable Integer, set together by the constructor and changed independently through setters,
 * with no validation.
 */
package com.raltarel.qp.core.config.api.dto;

public class BranchConfigDTO {

    private Integer branchId;
    private Integer publishedConfigurationId;

    public BranchConfigDTO(Integer branchId, Integer publishedConfigurationId) {
        this.branchId = branchId;
        this.publishedConfigurationId = publishedConfigurationId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Integer getPublishedConfigurationId() {
        return publishedConfigurationId;
    }

    public void setPublishedConfigurationId(Integer publishedConfigurationId) {
        this.publishedConfigurationId = publishedConfigurationId;
    }
}
