/*
 * Runs a one-off synchronization of this agent's profile files at a given date through Spring's
 * TaskScheduler. schedule(Date) first cancels any pending run and then stores the new future, so
 * only one run of this class is pending at a time. run looks up the agent id and passes it to the
 * profile file manager, logging any failure instead of letting it escape.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;

/**
 * Task that synchronizes the agent profile files of this agent at a scheduled date.
 */
public class ContentSyncAgentProfileFilesTaskBean implements ContentSyncTask {

    private static final Logger log = LoggerFactory.getLogger(ContentSyncAgentProfileFilesTaskBean.class);

    private TaskScheduler taskScheduler;
    private SyncAgentProfileFileManager syncAgentProfileFileManager;
    /**
     * Static, so the pending future is held by the class and the cancel and schedule calls of
     * every instance act on the same one.
     */
    private static ScheduledFuture scheduleFuture;

    @Autowired
    public void setTaskScheduler(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    @Autowired
    public void setSyncAgentProfileFileManager(
        SyncAgentProfileFileManager syncAgentProfileFileManager) {
        this.syncAgentProfileFileManager = syncAgentProfileFileManager;
    }

    @Override
    public void schedule(Date date) {
        // Cancelling first keeps an earlier date from still firing after a new date has replaced
        // it.
        cancel();
        scheduleFuture = this.taskScheduler.schedule(this, date);
    }

    @Override
    public void schedule(Trigger trigger) {
        //A Trigger based schedule is not supported by this task.
        //See the schedule with Date parameter instead.
    }

    @Override
    public void cancel() {
        if (scheduleFuture != null) {
            // Passing true lets a sync that is already running be interrupted, not just a pending
            // one dropped.
            scheduleFuture.cancel(true);
        }
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Executing thread to synchronize agent profile files");
        }
        // Catching every exception keeps a failed sync from reaching the scheduler; the error is
        // only logged.
        try {
            String agentId = PropertiesUtil.getAgentId();
            syncAgentProfileFileManager.syncAgentProfileFiles(agentId, false);
        } catch (Exception x) {
            log.error("Error, deleting content: " + x.getMessage(), QException.getQPStackTrace(x));
        }
    }
}
