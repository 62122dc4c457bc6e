package com.raltarel.qp.api.appointment;

/**
 * Lists the states of an appointment, from creation through arrival and calling to the ways it can
 * end.
 */
public enum AppointmentStatus {
    CREATED,
    ARRIVED,
    CALLED,
    COMPLETE,
    NO_SHOW,
    NEVER_ARRIVED,
    CANCELLED,
    ENDED_BY_RESET
}
