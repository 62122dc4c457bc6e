/*
 * Segmentation condition that compares a booked visit's appointment start with the current time
 * shifted by a margin in minutes. setParameters, setTimeZone and setVisit must all run before
 * evaluate; missing settings or a visit without an appointment make the condition false.
 */
package com.raltarel.qp.jiql.core.cfm.segmentationRules;

import com.raltarel.qp.api.cfm.CfmVisit;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.cfm.SegmentationConditionEvaluator;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisitAppointmentTimeEvaluator implements SegmentationConditionEvaluator {

    private final Logger log = LoggerFactory.getLogger(VisitAppointmentTimeEvaluator.class);
    private CfmVisit visit;
    private String timeZone;
    private Boolean early = null;
    private Integer minutes = null;
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    @Override
    public void setVisit(CfmVisit visit) {
        this.visit = visit;
    }

    @Override
    public void setParameters(String parameters) {
        Map<String, String> parameterMap = JsonUtil.convert(parameters, HashMap.class);
        if (parameterMap.containsKey("arrive")) {
            // Only the exact, case-sensitive value "Early" picks the early check; any other value
            // picks the late one.
            early = parameterMap.get("arrive").equals("Early");
        } else {
            log.error("Failed to get parameter arrive from segmentation rule");
        }
        if (parameterMap.containsKey("min")) {
            // A non-numeric "min" makes parseInt throw NumberFormatException to the caller.
            minutes = Integer.parseInt(parameterMap.get("min"));
        } else {
            log.error("Failed to get parameter minutes from segmentation rule");
        }
    }

    @Override
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public void setQueueType(QueueType queueType) {

    }

    @Override
    public boolean evaluate() {
        if (visit.getAppointmentId() != null && minutes != null && early != null) {
            String appointmentTimeStr = visit.getAppointmentStartTime();
            // The start time is parsed as server time, then moved into the configured zone so both
            // compared times share that zone.
            DateTime appointmentTime = timeUtilV2.parseToServerDateTime(appointmentTimeStr).toDateTime(DateTimeZone.forID(timeZone));
            DateTime currentTime = timeUtilV2.getCurrentTimeAsDateTime(timeZone);
            if (early) {
                // Early: now 10:00 plus 15 minutes gives 10:15, so a 10:30 start matches and a
                // 10:10 start does not.
                currentTime = currentTime.plusMinutes(minutes);
                if (currentTime.isBefore(appointmentTime)){
                    return true;
                } else {
                    return false;
                }
            } else {
                // Late: now 10:00 minus 15 gives 9:45, so a 9:30 start matches; an exact tie is
                // false in both branches.
                currentTime = currentTime.minusMinutes(minutes);
                if (currentTime.isAfter(appointmentTime)){
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }
}
