/*
 * Picks, from the queues given to setQueues, the non-empty queue whose visit create time gives the
 * largest elapsed value from calculateWaitingTime against the current time in the configured time
 * zone. The current time is read once before the loop, so every queue is measured against the same
 * instant. Any exception is logged with its stack trace and null is returned.
 */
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
 * The queue with the longest visitCreateTime will be returned. If more than one queue has the same longest value on
 * visitCreateTime only the first queue in the list will be returned.
 * <p>
 * VisitCreateTimeExecutor is a calling rule executor.
 */
public class VisitCreateTimeExecutor implements CallingRuleExecutor {
    private final Logger log = LoggerFactory.getLogger(VisitCreateTimeExecutor.class);
    private List<Queue> queues;
    private String timeZone;
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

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
            // Null until the first non-empty queue is measured, so the first queue always wins
            // even with a zero or negative elapsed time; with no non-empty queue the method
            // returns null.
            Long longestVisitTimeAtBranch = null;
            Queue queueWithMaxVisitCreateTime = null;
            DateTime visitCreateTime;

            DateTime currentTime = timeUtilV2.getCurrentTimeAsDateTime(timeZone);

            for (Queue queue : queues) {
                if (!queue.isEmpty()) {
                    // Each queue's create time is parsed and turned into an elapsed time against
                    // the shared current time.
                    visitCreateTime = timeUtilV2.parseToDateTime(queue.getVisitCreateTime());
                    long visitTimeAtBranch = timeUtilV2.calculateWaitingTime(visitCreateTime, currentTime);
                    // Strict greater-than keeps the earlier queue on a tie, so list order breaks
                    // ties.
                    if (longestVisitTimeAtBranch == null || visitTimeAtBranch > longestVisitTimeAtBranch) {
                        longestVisitTimeAtBranch = visitTimeAtBranch;
                        queueWithMaxVisitCreateTime = queue;
                    }
                }
            }
            return queueWithMaxVisitCreateTime;
        } catch (Exception e) {
            log.error("Failed to execute VisitCreateTimeExecutor. The following error occurred :" + e.getMessage());
            ExceptionUtil.getQStackTrace(e).printStackTrace();
        }
        // Reached only after an exception, including a null queue list, which throws
        // NullPointerException in the for loop.
        return null;
    }
}
