/*
 * Runs the periodic pull of appointments from central on a Spring TaskScheduler. schedule()
 * cancels any earlier run, stores the trigger and registers this bean as the task. Each run() then
 * calls AppointmentSyncManager.fetchAppointments() and logs the next fire time. Because run()
 * reads the stored trigger, schedule() has to be called first.
 */
package com.raltarel.qp.jiql.core.appointment;

import com.raltarel.qp.exception.QException;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

public class AppointmentScheduleSyncTaskBean implements AppointmentScheduleTask {

    private static final Logger log = LoggerFactory.getLogger(AppointmentScheduleSyncTaskBean.class);
    private TaskScheduler appointmentScheduleTaskScheduler;
    private AppointmentSyncManager appointmentSyncManager;
    private Trigger trigger;
    /**
     * Because this field is static, it holds the future from the latest schedule() call on any
     * instance of this class, and cancel() acts on that future.
     */
    private static ScheduledFuture scheduleFuture;

    public void setAppointmentScheduleTaskScheduler(TaskScheduler appointmentScheduleTaskScheduler) {
        this.appointmentScheduleTaskScheduler = appointmentScheduleTaskScheduler;
    }

    public void setAppointmentSyncManager(AppointmentSyncManager appointmentSyncManager) {
        this.appointmentSyncManager = appointmentSyncManager;
    }

    @Override
    public void schedule(Trigger trigger) {
        cancel();
        this.trigger = trigger;
        scheduleFuture = appointmentScheduleTaskScheduler.schedule(this, trigger);
        // A fresh SimpleTriggerContext has no last execution, so a cron trigger reports its first
        // fire time after now.
        log.info("Appointment sync will next run @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

    @Override
    public void cancel() {
        if (scheduleFuture != null) {
            scheduleFuture.cancel(true);
        }
    }

    @Override
    public void run() {
        log.info("Appointment sync task running...");
        try {
            appointmentSyncManager.fetchAppointments();
        } catch (Exception x) {
            log.error("Error, synchronising appointments: " + x.getMessage(), QException.getQPStackTrace(x));
        }
        log.info("Appointment sync will next run @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

}
