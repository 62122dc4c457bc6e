/*
 * Checks that CommonUtil.generateLocalTimeString formats in the default zone, even right after
 * generateUTCTimeString has been called on the same Calendar.
 */
package com.raltarel.qp.jiql.core.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class CommonUtilTest {

    @Test
    public void aLocalTimeStringAfterAUtcOneIsInTheLocalZone() {
        TimeZone defaultZone = TimeZone.getDefault();
        // A fixed zone two hours ahead makes the expected text the same on any machine. The old
        // default is restored in the finally block.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(0);
            CommonUtil.generateUTCTimeString(cal);
            // Time zero appears two hours ahead, with a +0200 offset.
            assertEquals("1970-01-01T02:00:00.000+0200", CommonUtil.generateLocalTimeString(cal));
        } finally {
            TimeZone.setDefault(defaultZone);
        }
    }
}
