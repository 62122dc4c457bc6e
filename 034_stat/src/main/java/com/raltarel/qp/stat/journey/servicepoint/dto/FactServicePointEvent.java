/*
 * Holds one service-point event fact row on top of the shared FactEventStatTable fields. It adds
 * surrogate keys for the event type, branch, staff member and service point, the two transaction
 * ids, and the raw branch origin id. Every field is a plain mutable property with no checks.
 * servicePointTransactionAggregated starts at 0, while every other field starts as null until its
 * setter is called.
 */
package com.raltarel.qp.stat.journey.servicepoint.dto;

import com.raltarel.qp.stat.shared.dao.FactEventStatTable;

public class FactServicePointEvent extends FactEventStatTable {

    private Long servicePointEventTypeKey;
    private Long branchKey;
    private Long staffKey;
    private Long servicePointKey;
    private Long servicePointTransactionId;
    private Long staffTransactionId;
    private Integer branchOriginId;
    /**
     * Initialised to 0 so the getter returns a number for a fresh instance, but the setter accepts
     * null and will store it.
     */
    private Integer servicePointTransactionAggregated = 0;

    public Long getServicePointEventTypeKey() {
        return servicePointEventTypeKey;
    }

    public void setServicePointEventTypeKey(Long servicePointEventTypeKey) {
        this.servicePointEventTypeKey = servicePointEventTypeKey;
    }

    public Long getBranchKey() {
        return branchKey;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public Long getStaffKey() {
        return staffKey;
    }

    public void setStaffKey(Long staffKey) {
        this.staffKey = staffKey;
    }

    public Long getServicePointKey() {
        return servicePointKey;
    }

    public void setServicePointKey(Long servicePointKey) {
        this.servicePointKey = servicePointKey;
    }

    public Long getServicePointTransactionId() {
        return servicePointTransactionId;
    }

    public void setServicePointTransactionId(Long servicePointTransactionId) {
        this.servicePointTransactionId = servicePointTransactionId;
    }

    public Long getStaffTransactionId() {
        return staffTransactionId;
    }

    public void setStaffTransactionId(Long staffTransactionId) {
        this.staffTransactionId = staffTransactionId;
    }

    public Integer getBranchOriginId() {
        return branchOriginId;
    }

    public void setBranchOriginId(Integer branchOriginId) {
        this.branchOriginId = branchOriginId;
    }

    public Integer getServicePointTransactionAggregated() {
        return servicePointTransactionAggregated;
    }

    /**
     * No check is made here, so 0, negatives and null are all stored as given.
     */
    public void setServicePointTransactionAggregated(Integer servicePointTransactionAggregated) {
        this.servicePointTransactionAggregated = servicePointTransactionAggregated;
    }

    @Override
    public String toString() {
        // Prints the four keys and two transaction ids, then appends the inherited toString text
        // after the closing brace.
        return "FactServicePointEvent{" +
                "servicePointEventTypeKey=" + servicePointEventTypeKey +
                ", branchKey=" + branchKey +
                ", staffKey=" + staffKey +
                ", servicePointKey=" + servicePointKey +
                ", servicePointTransactionId=" + servicePointTransactionId +
                ", staffTransactionId=" + staffTransactionId +
                "} " + super.toString();
    }
}
