package com.raltarel.qp.jiql.core.cfm.callingRules;

import com.raltarel.qp.api.cfm.CallingRuleExecutor;
import com.raltarel.qp.api.cfm.CfmSession;
import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.core.util.ExceptionUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goes through the prio list and returns the first queue with waiting customers.
 * <p>
 * OrderedQueuesExecutor is a calling rule executor.
 */
public class OrderedQueuesExecutor implements CallingRuleExecutor {
    private final Logger log = LoggerFactory.getLogger(OrderedQueuesExecutor.class);
    private List<Queue> queues;

    @Override
    public void setQueues(List<Queue> queues) {
        this.queues = queues;
    }

    @Override
    public void setTimeZone(String timeZone) {
        // Not needed for this executor
    }

    @Override
    public void setSession(CfmSession session) {
        // Not needed for this executor
    }

    @Override
    public Queue execute() {
        try {
            // An unset list yields no queue instead of a logged exception.
            if (queues == null) {
                return null;
            }
            // List order is the priority order, so reordering the list changes which queue is
            // called.
            for (Queue queue : queues) {
                if (queue.size() > 0) {
                    // Returns at the first queue with waiting visits; later queues are never
                    // inspected.
                    return queue;
                }
            }
        } catch (Exception e) {
            // Falls through to the null return below after logging.
            log.error("Failed to execute OrderedQueuesExecutor. The following error occured :" + e.getMessage());
            ExceptionUtil.getQStackTrace(e).printStackTrace();
        }
        return null;
    }

}
