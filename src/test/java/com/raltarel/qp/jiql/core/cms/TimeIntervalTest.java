/*
 * Checks one weekday interval: a calendar moved to Monday 10:00 of the current week falls inside
 * "mon" 08:00-17:00.
 */
package com.raltarel.qp.jiql.core.cms;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * The week intervals of the agent's media download and fault upload schedules.
 */
public class TimeIntervalTest {

    @Test
    public void mondayBusinessHoursHoldMondayMorning() throws Exception {
        Calendar mondayMorning = Calendar.getInstance();
        mondayMorning.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        mondayMorning.set(Calendar.HOUR_OF_DAY, 10);
        mondayMorning.set(Calendar.MINUTE, 0);
        // Seconds and milliseconds still come from the current time, which cannot move 10:00
        // outside the interval.
        assertTrue(TimeInterval.from("mon", "08:00-17:00").within(mondayMorning));
    }
}
