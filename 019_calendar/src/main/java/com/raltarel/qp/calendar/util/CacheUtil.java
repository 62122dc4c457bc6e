/*
 * Builds blocking-appointment cache keys: branch 5 gives "5_" plus the date, and a null branch
 * gives "global_" plus the date.
 */
package com.raltarel.qp.calendar.util;

public class CacheUtil {
    public static String getBlockingAppointmentCacheKey(Long branchId, String date) {
        if (branchId == null)
            return "global_" + date;
        else
            return branchId + "_" + date;
    }
}
