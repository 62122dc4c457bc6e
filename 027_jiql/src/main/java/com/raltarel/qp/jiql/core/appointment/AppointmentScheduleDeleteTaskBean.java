/*
 * Runs appointment clean-up on a Spring TaskScheduler. schedule() cancels any earlier run, stores
 * the trigger and registers this bean as the task. Each run() then calls
 * AppointmentSyncManager.deleteAppointments() and logs the next fire time. schedule() must be
 * called before run(), because run() reads the trigger that schedule() stores.
 */
package com.raltarel.qp.jiql.core.appointment;

import com.raltarel.qp.exception.QException;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

public class AppointmentScheduleDeleteTaskBean implements AppointmentScheduleTask {

    private static final Logger log = LoggerFactory.getLogger(AppointmentScheduleDeleteTaskBean.class);

    private TaskScheduler taskScheduler;
    private AppointmentSyncManager appointmentSyncManager;
    private Trigger trigger;
    /**
     * Because this field is static, it holds the future from the latest schedule() call on any
     * instance of this class, and cancel() acts on that future.
     */
    private static ScheduledFuture scheduleFuture;

    public void setTaskScheduler(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    public void setAppointmentSyncManager(AppointmentSyncManager appointmentSyncManager) {
        this.appointmentSyncManager = appointmentSyncManager;
    }

    @Override
    public void schedule(Trigger trigger) {
        cancel();
        this.trigger = trigger;
        scheduleFuture = taskScheduler.schedule(this, trigger);
        log.info("Appointment delete will next run @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

    @Override
    public void cancel() {
        if (scheduleFuture != null) {
            // Passing true lets an execution that is already running be interrupted.
            scheduleFuture.cancel(true);
        }
    }

    @Override
    public void run() {
        log.info("Appointment delete task running...");
        try {
            appointmentSyncManager.deleteAppointments();
        } catch (Exception x) {
            log.error("Error, deleting appointments: " + x.getMessage(), QException.getQPStackTrace(x));
        }
        log.info("Appointment delete will next run @ {}", trigger.nextExecutionTime(new SimpleTriggerContext()));
    }

}
