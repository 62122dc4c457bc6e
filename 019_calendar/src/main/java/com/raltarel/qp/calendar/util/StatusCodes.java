/*
 * Declares three integer status constants: NORMAL 0, RESERVED 10, BOOKED 20.
 */
package com.raltarel.qp.calendar.util;

public interface StatusCodes {

    int NORMAL = 0;
    int RESERVED = 10;
    int BOOKED = 20;
}
