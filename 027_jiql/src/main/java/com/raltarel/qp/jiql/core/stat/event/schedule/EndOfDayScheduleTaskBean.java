/*
 * Scheduled task that asks the agent device event manager to send an end-of-day event each time
 * its trigger fires. Scheduling and cancelling come from QueueScheduleTask.
 */
package com.raltarel.qp.jiql.core.stat.event.schedule;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.stat.event.AgentDeviceEventManagerBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

public class EndOfDayScheduleTaskBean extends QueueScheduleTask {
    private final static Logger log = LoggerFactory.getLogger(EndOfDayScheduleTaskBean.class);


    @Autowired
    private AgentDeviceEventManagerBean agentDeviceEventManagerBean;

    @Override
    public synchronized void schedule(Trigger trigger) {
        super.schedule(trigger);
        // Logs the trigger's next fire time, worked out from an empty context and so from the
        // current time. The value is computed separately and is not read from the scheduled
        // future.
        log.info("Next end-of-day event for agent occur @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

    @Override
    public void run() {
        log.debug(" Running task...");
        // Any exception is logged and swallowed here, so a failed send never escapes to the
        // scheduler thread and later firings still run.
        try {
            agentDeviceEventManagerBean.sendEndOfDayEvent();
        } catch (Exception x) {
            log.error(x.getMessage(), QException.getQPStackTrace(x));
        }
        log.debug(" Task completed...");
    }
}
