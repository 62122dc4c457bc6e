package com.raltarel.qp.jiql.core.cfm.callingRules;

import com.raltarel.qp.api.cfm.CallingRuleExecutor;
import com.raltarel.qp.api.cfm.CfmSession;
import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.util.ExceptionUtil;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The queue with shortest difference between longest waited visit and service level will be returned from the execute
 * method. If more than one queue has the same smallest difference only the first queue in the list will be returned.
 * <p>
 * ClosestToServiceLevelExecutor is a calling rule executor.
 */
public class ClosestToServiceLevelExecutor implements CallingRuleExecutor {
    /**
     * Shared by every call to execute; the current time comes from it in the configured time zone.
     */
    private final Logger log = LoggerFactory.getLogger(ClosestToServiceLevelExecutor.class);
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private List<Queue> queues;
    private String timeZone;

    @Override
    public void setQueues(List<Queue> queues) {
        this.queues = queues;
    }

    @Override
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public void setSession(CfmSession session) {
        // Not needed for this executor
    }

    @Override
    public Queue execute() {
        try {
            // Starts at the largest long so that any non-empty queue with a smaller margin
            // replaces the empty result.
            long minMillisToServiceLevel = Long.MAX_VALUE;
            Queue queueWithMaxWaitTime = null;

            // Read once so every queue is measured against the same instant.
            DateTime currentTime = timeUtilV2.getCurrentTimeAsDateTime(timeZone);

            for (Queue queue : queues) {
                if (!queue.isEmpty()) {
                    // Service level is in minutes; for example, 5 becomes 300000 ms.
                    long serviceLevel = queue.getServiceLevel() * 60 * 1000;
                    long waitingTime = queue.calculateWaitingTime(currentTime);
                    // Negative once the longest wait has passed the service level. For example,
                    // 300000 - 360000 = -60000, which beats a queue still 10000 ms inside its
                    // level.
                    long millisToServiceLevel = serviceLevel - waitingTime;

                    // Strict comparison keeps the earliest queue in the list on a tie.
                    if (millisToServiceLevel < minMillisToServiceLevel) {
                        minMillisToServiceLevel = millisToServiceLevel;
                        queueWithMaxWaitTime = queue;
                    }
                }
            }
            // Null when the list is empty or every queue is empty.
            return queueWithMaxWaitTime;
        } catch (Exception e) {
            // Any failure, including a null queue list, is logged and yields null rather than
            // propagating.
            log.error("Failed to execute ClosestToServiceLevelExecutor. The following error occurred :"
                    + e.getMessage());
            ExceptionUtil.getQStackTrace(e).printStackTrace();
        }
        return null;
    }
}
