/*
 * Rebuilds in-memory delay tasks for a branch's delayed visits. For each visit in the delay queue,
 * it reads the delay in seconds from the visit's last event and subtracts the time already passed.
 * It then schedules a new VisitDelayTask at now plus the remaining seconds. queueManager,
 * branchManager and threadPoolTaskScheduler must be set before processDelayQueuesOnBranch runs.
 */
package com.raltarel.qp.jiql.core.cfm.queue.delay;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.displayqueue.AppContext;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class DelayQueueRestarterManagerBean implements DelayQueueRestarterManager {

    private static final Logger log = LoggerFactory.getLogger(DelayQueueRestarterManagerBean.class);
    
    private QueueManager queueManager;
    
    private BranchManager branchManager;
    
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;
    
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    @Override
    public void processDelayQueuesOnBranch(Integer branchId) throws QException {
        List<VisitJpa> delayedVisits = queueManager.getVisitsInDelayQueue(branchId);
        for (VisitJpa visitJpa : delayedVisits) {
            List<VisitEventJpa> visitEvents = visitJpa.getVisitEvents();
            // The last visit event must carry an Integer "delay" parameter. An empty event list
            // throws IndexOutOfBoundsException.
            VisitEventJpa visitEventJpa = visitEvents.get(visitEvents.size() - 1);
            Integer delay = calculateCurrentDelayOffset(visitEventJpa, (Integer)visitEventJpa.getParameter("delay"));
            
            // A remaining delay of 0 schedules the task to run right away.
            Date executeTime = new Date(System.currentTimeMillis() + (delay * 1000));

            
            ApplicationContext ctx = AppContext.getApplicationContext();
            // A task is fetched per visit because each task holds the state of one visit; the
            // shown VisitDelayTaskBean is prototype-scoped.
            VisitDelayTask task = ctx.getBean(VisitDelayTask.class);
            task.setVisit(visitJpa);
            task.setToBranchId(branchId);
            String timeZone = branchManager.getTimeZoneForBranch(branchId);
            task.setTimeZone(timeZone);
            // Passed through to the queue transfer the task performs.
            task.setRecycle(false);
            threadPoolTaskScheduler.schedule(task, executeTime);
            log.info("The processing of the delay queue at startup, rescheduled visit with # {} with a new delay of {}", visitJpa.getTicketId(), delay);
        }
    }
    
    /**
     * Example: event at 10:00:00, delay 300 s, now 10:02:00. The planned time is 10:05:00, so the
     * result is 180. At or after 10:05:00 the result is 0. Integer division drops part seconds, so
     * 179.6 s gives 179.
     */
    Integer calculateCurrentDelayOffset(VisitEventJpa visitEventJpa, Integer delay) {
        Date plannedTransferTime = new Date(timeUtilV2.parseToDateTime(visitEventJpa.getEventTime()).toDate().getTime() + (delay * 1000L));
        Date now = new Date();
        if (now.compareTo(plannedTransferTime)>=0) {
            return 0;
        }
        return Long.valueOf((plannedTransferTime.getTime() - now.getTime()) / 1000).intValue();
    }

    public void setQueueManager(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    @Autowired
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void setThreadPoolTaskScheduler(ThreadPoolTaskScheduler threadPoolTaskScheduler) {
        this.threadPoolTaskScheduler = threadPoolTaskScheduler;
    }

}
