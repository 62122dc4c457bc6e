package com.raltarel.qp.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.junit.Test;

public class TimeUtilV2Test {

    private final TimeUtilV2 timeUtil = new TimeUtilV2();

    @Test
    public void durationBetweenStampsWithDifferentOffsetsCountsTheInstants() {
        assertEquals(30 * 60 * 1000L,
                timeUtil.calculateDuration("2020-05-01T10:00:00.000+0200", "2020-05-01T09:30:00.000+0100"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void durationWithEndBeforeStartIsRefused() {
        timeUtil.calculateDuration("2020-05-01T10:00:00.000+0000", "2020-05-01T09:00:00.000+0000");
    }

    @Test
    public void stampWithoutZoneIsReadInTheGivenZone() {
        DateTime time = timeUtil.parseToDateTimeInTimeZone("2020-05-01T10:00:00", "Europe/Stockholm");
        assertEquals("2020-05-01T10:00:00.000+0200", timeUtil.formatAsString(time));
        DateTime moved = timeUtil.parseToDateTimeInTimeZone("2020-05-01T10:00:00.000+0000", "Europe/Stockholm");
        assertEquals("2020-05-01T12:00:00.000+0200", timeUtil.formatAsString(moved));
    }

    @Test
    public void offsetOfZoneIsWholeHoursWithSign() {
        assertEquals("-0500", timeUtil.timeZoneOffsetAsString(TimeZone.getTimeZone("GMT-05:00")));
        assertEquals("+0100", timeUtil.timeZoneOffsetAsString(TimeZone.getTimeZone("GMT+01:00")));
        assertNull(timeUtil.parseToDateTime(null));
    }
}
