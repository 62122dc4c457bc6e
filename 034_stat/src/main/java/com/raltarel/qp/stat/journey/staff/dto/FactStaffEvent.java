/*
 * Holds one staff event fact row. The dimension keys, branch origin id, transaction id and
 * staffTransactionAggregated are declared here, while the date, time, timestamp, JSON parameters
 * and transaction count come from FactEventStatTable. FactStaffEventDAO fills it through the
 * setters when mapping rows and reads it through the getters when inserting.
 */
package com.raltarel.qp.stat.journey.staff.dto;

import com.raltarel.qp.stat.shared.dao.FactEventStatTable;

public class FactStaffEvent extends FactEventStatTable {

    /**
     * The boxed Long keys stay null on a new object, but objects built by the DAO row mapper hold
     * 0 for any NULL column.
     */
    private Long staffEventTypeKey;
    private Long branchKey;

    private Long staffKey;
    private Long staffSessionOutcomeKey;
    private Long servicePointKey;
    private Long staffTransactionId;
    private Long workProfileKey;
    private Integer branchOriginId;
    /**
     * Starts at 0, so an event built in code and inserted without setting this value writes 0
     * rather than NULL. Rows read back overwrite it with the stored value, and a stored NULL also
     * reads as 0.
     */
    private Integer staffTransactionAggregated = 0;


    public Long getStaffEventTypeKey() {
        return staffEventTypeKey;
    }

    public void setStaffEventTypeKey(Long staffEventTypeKey) {
        this.staffEventTypeKey = staffEventTypeKey;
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

    public Long getStaffSessionOutcomeKey() {
        return staffSessionOutcomeKey;
    }

    public void setStaffSessionOutcomeKey(Long staffSessionOutcomeKey) {
        this.staffSessionOutcomeKey = staffSessionOutcomeKey;
    }

    public Long getServicePointKey() {
        return servicePointKey;
    }

    public void setServicePointKey(Long servicePointKey) {
        this.servicePointKey = servicePointKey;
    }

    public Long getStaffTransactionId() {
        return staffTransactionId;
    }

    public void setStaffTransactionId(Long staffTransactionId) {
        this.staffTransactionId = staffTransactionId;
    }

    public Long getWorkProfileKey() {
        return workProfileKey;
    }

    public void setWorkProfileKey(Long workProfileKey) {
        this.workProfileKey = workProfileKey;
    }

    public Integer getBranchOriginId() {
        return branchOriginId;
    }

    public void setBranchOriginId(Integer branchOriginId) {
        this.branchOriginId = branchOriginId;
    }

    public Integer getStaffTransactionAggregated() {
        return staffTransactionAggregated;
    }

    public void setStaffTransactionAggregated(Integer staffTransactionAggregated) {
        this.staffTransactionAggregated = staffTransactionAggregated;
    }

    @Override
    public String toString() {
        // Prints the event type, branch, staff, outcome, service point and transaction keys, shows
        // jsonParams under the label parameters, then appends the parent's toString.
        // branchOriginId, workProfileKey and staffTransactionAggregated are not printed.
        return "FactStaffEvent{" +
                "staffEventTypeKey=" + staffEventTypeKey +
                ", branchKey=" + branchKey +
                ", staffKey=" + staffKey +
                ", staffSessionOutcomeKey=" + staffSessionOutcomeKey +
                ", servicePointKey=" + servicePointKey +
                ", staffTransactionId=" + staffTransactionId +
                ", parameters='" + jsonParams + '\'' +
                "} " + super.toString();
    }
}
