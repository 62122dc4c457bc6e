/*
 * Periodically removes content that is no longer in use, driven by a Trigger on Spring's
 * TaskScheduler. schedule(Trigger) cancels any earlier schedule, keeps the trigger and registers
 * this task with it. Each run asks the surface application, playlist and journey, and utt file
 * managers in turn to delete unused content, logs any failure, and then logs when the trigger
 * would next fire.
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
import org.springframework.scheduling.support.SimpleTriggerContext;

public class ContentSyncDeleteTaskBean implements ContentSyncTask {
    private static final Logger log = LoggerFactory.getLogger(ContentSyncDeleteTaskBean.class);
    private TaskScheduler taskScheduler;
    private SyncPlaylistFilesManager syncPlaylistFilesManager;
    private SyncSurfaceApplicationFilesManager syncSurfaceApplicationFilesManager;
    private SyncUttFilesManager syncUttFilesManager;

    /**
     * Set by schedule(Trigger) and kept so that run can log the next execution time.
     */
    private Trigger trigger;
    /**
     * Static, so all instances share one pending future and cancel on any instance stops it.
     */
    private static ScheduledFuture scheduleFuture;

    @Autowired
    public void setTaskScheduler(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    @Autowired
    public void setSyncPlaylistFilesManager(SyncPlaylistFilesManager syncPlaylistFilesManager) {
        this.syncPlaylistFilesManager = syncPlaylistFilesManager;
    }

    @Autowired
    public void setSyncSurfaceApplicationFilesManager(SyncSurfaceApplicationFilesManager syncSurfaceApplicationFilesManager) {
        this.syncSurfaceApplicationFilesManager = syncSurfaceApplicationFilesManager;
    }

    @Autowired
    public void setSyncUttFilesManager(SyncUttFilesManager syncUttFilesManager) {
        this.syncUttFilesManager = syncUttFilesManager;
    }

    @Override
    public void schedule(Trigger trigger) {
        cancel();
        this.trigger = trigger;
        scheduleFuture = this.taskScheduler.schedule(this, trigger);
        // The empty SimpleTriggerContext has no previous run recorded, so the trigger computes the
        // next time as if the task had never run.
        log.info("Content delete will next run @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

    @Override
    public void schedule(Date date) {
      //A Date based schedule is not supported by this task.
      //See the schedule with Trigger parameter instead.
    }

    @Override
    public void cancel() {
        if (scheduleFuture != null) {
            // Passing true allows a deletion already in progress to be interrupted.
            scheduleFuture.cancel(true);
        }
    }

    @Override
    public void run() {
        log.info("Delete content task running...");
        try {
            // The three deletions share one try block, so if an earlier one throws, the later ones
            // are skipped for this run and wait for the next firing.
            syncSurfaceApplicationFilesManager.deleteUnusedContent();
            syncPlaylistFilesManager.deleteUnusedJourneyAndPlaylistContent();
            syncUttFilesManager.deleteUnusedUttContent();
        } catch (Exception x) {
            log.error("Error, deleting content: " + x.getMessage(), QException.getQPStackTrace(x));
        }
        // Logged after the catch, so the next run time is reported whether the deletions succeeded
        // or failed.
        log.info("Content delete will next run @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }
}
