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
 * The queue with biggest waiting time (visit waiting time on the queue) will be returned. If more than one queue has
 * the same biggest value only the first queue in the list will be returned.
 * <p>
 * MaxWaitingtimeExecutor is a calling rule executor.
 */
public class MaxWaitingtimeExecutor implements CallingRuleExecutor {
    private final Logger log = LoggerFactory.getLogger(MaxWaitingtimeExecutor.class);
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
            // Null means no queue seen yet, so the first non-empty queue is always taken, even
            // with a zero waiting time.
            Long maxWaitingTime = null;
            Queue queueWithMaxWaitTime = null;

            // One shared instant so the waiting times are comparable across queues.
            DateTime currentTime = timeUtilV2.getCurrentTimeAsDateTime(timeZone);

            for (Queue queue : queues) {
                if (!queue.isEmpty()) {
                    long waitingTime = queue.calculateWaitingTime(currentTime);
                    // Strict comparison keeps the earliest queue in the list on a tie.
                    if (maxWaitingTime == null || waitingTime > maxWaitingTime) {
                        maxWaitingTime = waitingTime;
                        queueWithMaxWaitTime = queue;
                    }
                }
            }
            // Null when the list is empty or every queue is empty.
            return queueWithMaxWaitTime;
        } catch (Exception e) {
            // A failure on any queue, or a null queue list, makes the whole call return null.
            log.error("Failed to execute MaxWaitingtimeExecutor. The following error occurred :" + e.getMessage());
            ExceptionUtil.getQStackTrace(e).printStackTrace();
        }
        return null;
    }
}
