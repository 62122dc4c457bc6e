/*
 * Immutable pair of branch id and start time text, set only through its constructor, whose
 * parameter order must match the order of the selected values in the query.
 */
package com.raltarel.qp.appointment.domain;

/**
 * Branch id and start time of an appointment, as selected by a JPQL constructor expression.
 */
public class AppointmentBranchIdAndStartTime {

    private final Integer branchId;

    private final String startTime;

    public AppointmentBranchIdAndStartTime(Integer branchId, String startTime) {
        this.branchId = branchId;
        this.startTime = startTime;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public String getStartTime() {
        return startTime;
    }
}
