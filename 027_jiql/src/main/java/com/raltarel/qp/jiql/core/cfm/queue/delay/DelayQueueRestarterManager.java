package com.raltarel.qp.jiql.core.cfm.queue.delay;

import com.raltarel.qp.exception.QException;

/**
 * Rebuilds scheduled delay tasks that are lost on restart. It is invoked per branch.
 */
public interface DelayQueueRestarterManager {

    /**
     * Delayed visits are using ThreadPoolTaskScheduler to
     * delay the processing and when QP is restarted there
     * are no scheduled tasks anymore so this function will be
     * triggered at start up and re-trigger any visits that are
     * in a delay queue.
     * 
     * @param toBranchId
     * @throws QException
     */
    void processDelayQueuesOnBranch(Integer toBranchId) throws QException;

}
