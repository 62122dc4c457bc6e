/*
 * Periodically pulls down content that is due in the future, driven by a Trigger on Spring's
 * TaskScheduler. schedule(Trigger) cancels any earlier schedule, stores the trigger and registers
 * the task. Each run syncs future journey content, then future playlist content, then this agent's
 * profile files, logs any failure, and finally logs the next time the trigger would fire.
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
import org.springframework.scheduling.support.SimpleTriggerContext;

public class ContentSyncFutureTaskBean implements ContentSyncTask {

    private static final Logger log = LoggerFactory.getLogger(ContentSyncFutureTaskBean.class);

    private TaskScheduler taskScheduler;
    private SyncAgentProfileFileManager syncAgentProfileFileManager;
    private SyncJourneyFilesManager syncCustomerJourneyFilesManager;
    private SyncPlaylistFilesManager syncPlaylistFilesManager;
    /**
     * Set by schedule(Trigger) and read in run only to report the next execution time.
     */
    private Trigger trigger;

    /**
     * Static, so the pending future belongs to the class rather than to one instance.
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

    @Autowired
    public void setSyncCustomerJourneyFilesManager(
        SyncJourneyFilesManager syncCustomerJourneyFilesManager) {
        this.syncCustomerJourneyFilesManager = syncCustomerJourneyFilesManager;
    }

    @Autowired
    public void setSyncPlaylistFilesManager(
        SyncPlaylistFilesManager syncPlaylistFilesManager) {
        this.syncPlaylistFilesManager = syncPlaylistFilesManager;
    }

    @Override
    public void schedule(Trigger trigger) {
        // Cancelling first means a new trigger replaces the old one instead of both firing.
        cancel();
        this.trigger = trigger;
        scheduleFuture = this.taskScheduler.schedule(this, trigger);
        // The trigger is given an empty context, so the next time is computed as though no run had
        // happened yet.
        log.info("The next content sync will occur @ {}",
        trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

    @Override
    public void schedule(Date date) {
        //A Date based schedule is not supported by this task.
    }

    @Override
    public void cancel() {
        if (scheduleFuture != null) {
            // The true flag lets a sync that is already running be interrupted.
            scheduleFuture.cancel(true);
        }
    }

    @Override
    public void run() {
        log.info("Sync future content task running...");
        try {
            // These steps run in order within one try block; if the journey sync throws, the
            // playlist and profile syncs are skipped until the next firing.
            syncCustomerJourneyFilesManager.syncFutureContent();
            syncPlaylistFilesManager.syncFutureContent();
            // The agent id is read from properties on every run rather than held by the bean.
            syncAgentProfileFileManager.syncAgentProfileFiles(PropertiesUtil.getAgentId(), false);
        } catch (Exception x) {
            log.error("Error, synchronising content: " + x.getMessage(), QException.getQPStackTrace(x));
        }
        // Placed after the catch, so the next sync time is logged even when a step failed.
        log.info("Content sync will next run @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

}
