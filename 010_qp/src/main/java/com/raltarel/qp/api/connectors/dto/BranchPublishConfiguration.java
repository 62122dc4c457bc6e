/*
 * Records a branch id with two Calendar timestamps, one for creation and one for retrieval.
 * Equality and hash use only the branch id, so two records for the same branch match whatever
 * their dates.
 */
package com.raltarel.qp.api.connectors.dto;

import java.util.Calendar;

public class BranchPublishConfiguration {
    private Integer branchId;
    private Calendar createdDate;
    private Calendar retreivedDate;

    public BranchPublishConfiguration(Integer branchId, Calendar createdDate, Calendar retreivedDate) {
        this.branchId = branchId;
        // The Calendar objects are stored by reference, so later changes made through the caller's
        // reference show here too.
        this.createdDate = createdDate;
        this.retreivedDate = retreivedDate;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    /**
     * The accessor names say createDate and retreiveDate, while the fields they read and write are
     * createdDate and retreivedDate.
     */
    public Calendar getCreateDate() {
        return createdDate;
    }

    public void setCreateDate(Calendar createDate) {
        this.createdDate = createDate;
    }

    public Calendar getRetreiveDate() {
        return retreivedDate;
    }

    public void setRetreiveDate(Calendar retreiveDate) {
        this.retreivedDate = retreiveDate;
    }

    @Override
    public boolean equals(Object obj) {
        BranchPublishConfiguration other = (BranchPublishConfiguration) obj;
        if (other != null && other.getBranchId() != null && this.getBranchId() != null) {
            return this.getBranchId().equals(other.getBranchId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return branchId == null ? 0 : branchId.hashCode();
    }
}
