/*
 * Implements the event queue endpoints. Queue control goes to AgentStatEventManagerBean,
 * end-of-day events to AgentDeviceEventManagerBean, and scheduling to pause and resume task beans
 * driven by Spring CronTriggers built from schedule items. The queue control, test message and
 * scheduling methods catch every exception and only log it; the status-style methods then return
 * null. Only the two end-of-day methods let exceptions reach the caller. One CronStringBuilder,
 * created in the constructor, serves both scheduling methods.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.jiql.core.stat.DataUploadScheduleItem;
import com.raltarel.qp.jiql.core.stat.event.AgentDeviceEventManagerBean;
import com.raltarel.qp.jiql.core.stat.event.AgentStatEventManagerBean;
import com.raltarel.qp.jiql.core.stat.event.schedule.PauseQueueScheduleTaskBean;
import com.raltarel.qp.jiql.core.stat.event.schedule.ResumeQueueScheduleTaskBean;
import com.raltarel.qp.jiql.core.util.CronStringBuilder;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronTrigger;

public class EventQueueServiceBean implements EventQueueService {
    private static final Logger log = LoggerFactory.getLogger(EventQueueServiceBean.class);

    private AgentDeviceEventManagerBean agentDeviceEventManagerBean;

    private AgentStatEventManagerBean agentStatEventManagerBean;

    private CronStringBuilder cronStringBuilder;

    @Autowired
    private PauseQueueScheduleTaskBean pauseTask;

    @Autowired
    private ResumeQueueScheduleTaskBean resumeTask;

    /**
     * Creates the cron builder directly rather than through Spring, so it exists before any
     * injection happens.
     */
    public EventQueueServiceBean() {
        cronStringBuilder = new CronStringBuilder();
    }

    @Autowired
    public void setAgentDeviceEventManagerBean(AgentDeviceEventManagerBean agentDeviceEventManagerBean) {
        this.agentDeviceEventManagerBean = agentDeviceEventManagerBean;
    }

    @Autowired
    public void setAgentStatEventManagerBean(AgentStatEventManagerBean agentStatEventManagerBean) {
        this.agentStatEventManagerBean = agentStatEventManagerBean;
    }

    /**
     * On any failure only the queue name is logged, not the exception, and the caller gets null
     * instead of a status map.
     */
    @Override
    public Map<String, String> pauseQueue(String queueName) {
        try {
            return agentStatEventManagerBean.pauseJmsQueue(queueName);
        } catch (Exception e) {
            log.error("Cannot pause " + queueName);
        }
        return null;
    }

    @Override
    public Map<String, String> resumeQueue(String queueName) {
        try {
            return agentStatEventManagerBean.resumeJmsQueue(queueName);
        } catch (Exception e) {
            log.error("Cannot resume " + queueName);
        }
        return null;
    }

    @Override
    public Map<String, String> statusQueue(String queueName) {
        try {
            return agentStatEventManagerBean.statusJmsQueue(queueName);
        } catch (Exception e) {
            log.error("Cannot get status from " + queueName);
        }
        return null;
    }
    
    /**
     * The pause is triggered at the item's "to" time on its days, while scheduleResume below uses
     * its "from" time. A malformed cron string makes CronTrigger throw, and that is caught here as
     * well.
     */
    @Override
    public void schedulePause(DataUploadScheduleItem dataUploadScheduleItem) {
        try {
            this.pauseTask.schedule(
                        new CronTrigger(this.cronStringBuilder.buildCronString(dataUploadScheduleItem.getDays(), dataUploadScheduleItem.getTo())));
        } catch (Exception e) {
            // With debug logging on, the full stack trace is written at debug level; otherwise
            // only the exception message is written at error level.
            if (log.isDebugEnabled()) {
                log.debug("Cannot schedule pausing of sending statistic events. Exception:", e);
            } else {
                log.error("Cannot schedule pausing of sending statistic events. Exception: {}", e.getMessage());
            }
        }
    }

    @Override
    public void scheduleResume(DataUploadScheduleItem dataUploadScheduleItem) {
        try {
            this.resumeTask.schedule(
                        new CronTrigger(this.cronStringBuilder.buildCronString(dataUploadScheduleItem.getDays(), dataUploadScheduleItem.getFrom())));
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot schedule resuming of sending statistic events. Exception:", e);
            } else {
                log.error("Cannot schedule resuming of sending statistic events. Exception: {}", e.getMessage());
            }
        }
    }
    
    /**
     * Builds a fixed map with eventType "DeviceEvent" and payload "testMessage" and adds it to the
     * named queue. Failures are logged, not thrown.
     */
    @Override
    public void addMessage(String queueName) {
        Map<String, String> testMessage = new HashMap<String, String>();
        testMessage.put("eventType", "DeviceEvent");
        testMessage.put("payload", "testMessage");
        try {
            agentStatEventManagerBean.addMessageToQueue(testMessage, queueName);
        } catch (Exception e) {
            log.error("Cannot send test message: " + e.getMessage());
        }
    }
    
    /**
     * Unlike the methods above, both end-of-day variants let any exception from the device event
     * manager reach the caller.
     */
    @Override
    public void sendEndOfDayEvent() throws Exception {
        this.agentDeviceEventManagerBean.sendEndOfDayEvent();
    }

    @Override
    public void sendEndOfDayEvent(String timeStamp) throws Exception {
        this.agentDeviceEventManagerBean.sendEndOfDayEvent(timeStamp);
    }
}
