/*
 * Scheduled task that pauses the JMS queues for device and visit events when its trigger fires,
 * holding back stat uploads until the resume task runs. QueueSchedulerManagerBean schedules it at
 * the end ("to") time of the upload window on the window's days.
 */
package com.raltarel.qp.jiql.core.stat.event.schedule;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.stat.event.AgentStatEventManagerBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

public class PauseQueueScheduleTaskBean extends QueueScheduleTask {
    private final static Logger log = LoggerFactory.getLogger(PauseQueueScheduleTaskBean.class);


    @Autowired
    private AgentStatEventManagerBean agentStatEventManagerBean;

    @Override
    public synchronized void schedule(Trigger trigger) {
        super.schedule(trigger);
        log.info("Device and visit events will pause upload @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

    @Override
    public void run() {
        log.debug("Running task...");
        try {
            // Both pauses share one try block. If pausing the device queue throws, the visit queue
            // is left running and the error is only logged.
            agentStatEventManagerBean.pauseJmsQueue("agentDeviceEventQueue");
            agentStatEventManagerBean.pauseJmsQueue("agentVisitEventQueue");
        } catch (Exception x) {
            log.error(x.getMessage(), QException.getQPStackTrace(x));
        }
        log.debug(" Task completed...");
    }

}
