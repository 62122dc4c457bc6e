/*
 * Scheduled task that resumes the JMS queues for device and visit events when its trigger fires,
 * undoing the pause task. QueueSchedulerManagerBean schedules it at the start ("from") time of the
 * upload window on the window's days.
 */
package com.raltarel.qp.jiql.core.stat.event.schedule;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.stat.event.AgentStatEventManagerBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

public class ResumeQueueScheduleTaskBean extends QueueScheduleTask {

    private final static Logger log = LoggerFactory.getLogger(ResumeQueueScheduleTaskBean.class);

    @Autowired
    private AgentStatEventManagerBean agentStatEventManagerBean;

    @Override
    public synchronized void schedule(Trigger trigger) {
        super.schedule(trigger);
        log.info("Device and visit events will resume upload @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

    @Override
    public void run() {
        log.debug("Running task...");
        try {
            // Both resumes share one try block. If resuming the device queue throws, the visit
            // queue stays paused and the error is only logged.
            agentStatEventManagerBean.resumeJmsQueue("agentDeviceEventQueue");
            agentStatEventManagerBean.resumeJmsQueue("agentVisitEventQueue");
        } catch (Exception x) {
            log.error(x.getMessage(), QException.getQPStackTrace(x));
        }
        log.debug(" Task completed...");
    }
}
