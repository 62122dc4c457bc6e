/*
 * Converts appointment statuses between the QPAppointmentStatus enum and integer codes, one method
 * for each direction. All listed statuses survive a round trip.
 */
package com.raltarel.qp.calendar.util;

import com.raltarel.qp.calendar.rest.client.model.QPAppointmentStatus;

public class QPAppointmentStatusUtil {
    public static int from(QPAppointmentStatus status) {
        switch (status) {
        case CREATED : return 20;
        case RESCHEDULED : return 21;
        case CALLED : return 40;
        case ARRIVED : return 30;
        case CANCELLED : return 53;
        case COMPLETE : return 50;
        case NO_SHOW : return 51;
        case ENDED_BY_RESET : return 52;
        case NEVER_ARRIVED : return 54;
        // An enum constant that is not listed maps to -1, which the reverse method turns into
        // ENDED_BY_RESET.
        default : return -1;
        }
    }
    
    public static QPAppointmentStatus from(int status) {
        switch (status) {
        case 20 : 
        // Code 0 is read as CREATED as well, but CREATED always converts back to 20.
        case 0:
            return QPAppointmentStatus.CREATED;
        case 21 : return QPAppointmentStatus.RESCHEDULED;
        case 40 : return QPAppointmentStatus.CALLED;
        case 30 : return QPAppointmentStatus.ARRIVED;
        case 53 : return QPAppointmentStatus.CANCELLED;
        case 50 : return QPAppointmentStatus.COMPLETE;
        case 51 : return QPAppointmentStatus.NO_SHOW;
        case 52 : return QPAppointmentStatus.ENDED_BY_RESET;
        case 54 : return QPAppointmentStatus.NEVER_ARRIVED;
        // Any unknown code, including -1, becomes ENDED_BY_RESET instead of raising an error.
        default : return QPAppointmentStatus.ENDED_BY_RESET;
        }
    }

}
