/*
 * Runs on each Quartz firing to decide whether the reminder check interval has passed, and then
 * runs reminder instances 1 and 2 in that order. It uses the same scheme as the confirmation job:
 * settings are refreshed, fire time is counted in whole minutes since the epoch, and LAST_RAN in
 * the persisted job data map records the minute of the last run. Each enabled instance gets a new
 * AppointmentReminderWorker built from that instance's forward offset. Whether reminders are
 * enabled and how long the interval is come from Reminder.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.appointment.Reminder;
import com.raltarel.qp.notification.integration.sms.appointment.ReminderFactory;
import com.raltarel.qp.notification.integration.sms.util.C;
import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.util.Date;
import java.util.Properties;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AppointmentReminderJob extends QuartzJobBean {

    private int checkInterval = 0;
    private long lastMinuteSent;
    private long currentFireTime;
    private Properties quartzProperties;

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    protected void executeInternal(JobExecutionContext jobContext) throws JobExecutionException {
        boolean isClustered = Boolean.valueOf(quartzProperties.getProperty("org.quartz.jobStore.isClustered"));
        // Updating SMS global properties
        Settings.refreshGlobalProp(isClustered);

        // if reminders is disabled cannot send reminders
        if (!Reminder.isRemindersEnable()) {
            log.debug("Appointment Reminders are disabled.");
            return;
        }

        // Example: a fire time of 600000 ms gives minute 10, which is compared with the stored
        // LAST_RAN minute.
        currentFireTime = (jobContext.getFireTime().getTime()) / 60000;
        Object lastRan = jobContext.getJobDetail().getJobDataMap().get("LAST_RAN");
        if (lastRan != null) {
            lastMinuteSent = (((Long) lastRan).longValue());
        }

        // A value of 0 or less makes readyToSendAgain always false, so no reminders run.
        checkInterval = Reminder.getCheckInterval();
        
        if (log.isDebugEnabled()) {
            // The next check is derived from the last run rather than the current fire time. For
            // example, LAST_RAN 1000 with interval 15 gives minute 1015, or 60900000 ms.
            String dateStr = C.getFormattedDate((lastMinuteSent + checkInterval) * 60L * 1000L, "yyyy-MM-dd HH:mm:ss z");
            String timeStr = C.getFormattedDate((new Date()).getTime(), "HH:mm:ss z");
            String message = String.format("Check to send next appointment reminders at: %s (time now  %s )",
                dateStr, timeStr);
            log.debug(message);
        }
       
        if (readyToSendAgain(lastMinuteSent)) {
            log.debug("Looking for new Appointment reminders");
            // Stored before either instance runs, so a failure in a worker does not shorten the
            // wait before the next attempt.
            jobContext.getJobDetail().getJobDataMap().put("LAST_RAN", (Long) currentFireTime);

            // Both instances are fetched every time; each one checks its own enable flag in
            // executeReminderInstance.
            Reminder reminder1 = ReminderFactory.getReminder(1);
            executeReminderInstance(reminder1);

            Reminder reminder2 = ReminderFactory.getReminder(2);
            executeReminderInstance(reminder2);
        }
    }

    /**
     * Sending the reminders to the customer
     * @param reminder instance is an object of appointment reminder
     */
    private void executeReminderInstance(Reminder reminder) {
        // A disabled instance returns without creating a worker; the other instance still runs.
        if (!reminder.isInstanceEnable()) {
            if (log.isDebugEnabled()) {
                String message = String.format("Appointment Reminder %d is disabled ", reminder.getInstanceId());
                log.debug(message);
            }
            return;
        }

        // The instance's forward offset is the only value this job passes to the worker, so the
        // two instances differ here only by that value.
        Double millisecondsForward = reminder.getMillisecondsForward(); 
        AppointmentReminderWorker reminderWorker = new AppointmentReminderWorker(millisecondsForward); 
        reminderWorker.process();
    }

    /**
     * Checks whether the reminders are due to be sent again
     * @param lastMinuteSent the last minute that the reminder was sent
     * @return boolean of sending again
     */
    private boolean readyToSendAgain(long lastMinuteSent) {
        // Example with interval 10 and LAST_RAN 500: minute 509 gives 9 and waits, while minute
        // 510 gives 10 and runs.
        if (checkInterval > 0 && (currentFireTime - lastMinuteSent >= checkInterval)) {
            return true;
        }

        return false;
    }

    public Properties getQuartzProperties() {
        return quartzProperties;
    }

    public void setQuartzProperties(Properties quartzProperties) {
        this.quartzProperties = quartzProperties;
    }
}
