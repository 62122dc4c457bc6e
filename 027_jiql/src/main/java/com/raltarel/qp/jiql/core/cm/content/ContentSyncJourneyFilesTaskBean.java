/*
 * Runs a one-off synchronization of future journey content at a given date through Spring's
 * TaskScheduler. schedule(Date) cancels any pending run before registering a new one, and run
 * hands the work to the journey files manager, logging any exception rather than letting it reach
 * the scheduler.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.exception.QException;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;

public class ContentSyncJourneyFilesTaskBean implements ContentSyncTask {

    private static final Logger log = LoggerFactory.getLogger(ContentSyncJourneyFilesTaskBean.class);

    private TaskScheduler taskScheduler;
    private SyncJourneyFilesManager syncJourneyFilesManager;
    /**
     * Static, so the one pending future is shared by every instance of this class.
     */
    private static ScheduledFuture scheduleFuture;

    @Autowired
    public void setSyncJourneyFilesManager(
            SyncJourneyFilesManager syncJourneyFilesManager) {
        this.syncJourneyFilesManager = syncJourneyFilesManager;
    }

    @Autowired
    public void setTaskScheduler(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    @Override
    public void schedule(Date date) {
        // Without this cancel, an earlier scheduled date would still fire after being replaced.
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
            // Passing true asks for an in-progress sync to be interrupted as well as a pending one
            // dropped.
            scheduleFuture.cancel(true);
        }
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Executing thread to synchronize future journey content files");
        }
        try {
            syncJourneyFilesManager.syncFutureContent();

        } catch (Exception x) {
            log.error("Error, deleting content: " + x.getMessage(), QException.getQPStackTrace(x));
        }
    }
}
