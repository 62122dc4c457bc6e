/*
 * Maps each appointment status to a fixed integer code from 1 to 9.
 */
package com.raltarel.qp.stat.json;

public enum AppointmentStatusEnum {
    CREATED,
    ARRIVED,
    CALLED,
    COMPLETE,
    CANCELLED,
    RESCHEDULED,
    ENDED_BY_RESET,
    UNKNOWN,
    NO_SHOW;


    /**
     * Codes do not follow declaration order: NO_SHOW, declared last, gets 7, ENDED_BY_RESET gets 8
     * and UNKNOWN gets 9. Any constant not listed falls back to 9, and a null status throws
     * NullPointerException at the switch.
     */
    public static int fromValue(AppointmentStatusEnum status) {
        switch (status) {
            case CREATED:
                return 1;
            case ARRIVED:
                return 2;
            case CALLED:
                return 3;
            case COMPLETE:
                return 4;
            case CANCELLED:
                return 5;
            case RESCHEDULED:
                return 6;
            case NO_SHOW:
                return 7;
            case ENDED_BY_RESET:
                return 8;
            case UNKNOWN:
                return 9;
            default:
                return 9;
        }
    }

}
