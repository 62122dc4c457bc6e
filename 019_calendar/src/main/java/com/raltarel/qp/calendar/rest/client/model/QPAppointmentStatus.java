/*
 * Lists the states an appointment can be in, from CREATED through completion, cancellation, reset
 * or no-show.
 */
package com.raltarel.qp.calendar.rest.client.model;

import java.io.Serializable;

public enum QPAppointmentStatus implements Serializable {
    CREATED,
    ARRIVED,
    CALLED,
    COMPLETE,
    CANCELLED,
    RESCHEDULED,
    ENDED_BY_RESET,
    NO_SHOW,
    NEVER_ARRIVED
}
