/*
 * Builds an FM FaultEvent from a severity, title, data text and timestamp, using one shared
 * TimeUtilV2 for all time formatting.
 */
package com.raltarel.qp.jiql.core.fm;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.fm.FaultEvent;
import com.raltarel.qp.core.util.FaultSeverity;

import org.joda.time.DateTime;

public class FaultManagementUtil {

    private static TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * Create a QP Event of type FaultManagementEvent
     * @param severity
     * @param eventTitle
     * @param eventData
     * @param timestamp
     */
    public static FaultEvent createFaultManagmentEvent(FaultSeverity severity, String eventTitle, String eventData, DateTime timestamp) {
        String agentServerTime = timeUtilV2.getServerTimeAsString();
        // The caller's timestamp becomes the event's own time and unit id 0 is passed. The
        // branchEventTime and eventTime parameters both get the server time read once above, so
        // they always match.
        FaultEvent event = new FaultEvent(0L, timeUtilV2.formatAsString(timestamp), eventTitle);
        event.setParameter("eventData", eventData);
        event.setParameter("severity", severity);
        event.setParameter("branchEventTime", agentServerTime);
        event.setParameter("eventTime", agentServerTime);
        return event;
    }
}
