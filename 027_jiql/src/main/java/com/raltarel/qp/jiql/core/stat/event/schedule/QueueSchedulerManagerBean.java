/*
 * Holds the stat upload window and drives the pause and resume tasks from it. init parses the
 * schedule string into at most one DataUploadScheduleItem, cancels existing triggers, then, if the
 * item has days, from and to, schedules pause at "to" and resume at "from" on those days.
 * isInSchedule checks a time against that window. It reports true when no valid window exists,
 * including after a parse failure.
 */
package com.raltarel.qp.jiql.core.stat.event.schedule;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.stat.DataUploadScheduleItem;
import com.raltarel.qp.jiql.core.util.CronStringBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronTrigger;

public class QueueSchedulerManagerBean {
    private final static Logger log = LoggerFactory.getLogger(QueueSchedulerManagerBean.class);

    /**
     * Returned by isInSchedule when no valid window is set, meaning uploads are allowed at any
     * time.
     */
    private final static boolean SCHEDULE_ALWAYS_ENABLED = true;

    /**
     * Holds zero or one item; only index 0 is ever read.
     */
    private List<DataUploadScheduleItem> scheduleItems = new ArrayList<DataUploadScheduleItem>();
    private CronStringBuilder cronStringBuilder = new CronStringBuilder();

    @Autowired
    private PauseQueueScheduleTaskBean pauseTask;

    @Autowired
    private ResumeQueueScheduleTaskBean resumeTask;

    public void init(String statUploadSchedule) {

        // Must come first, because setupCronTriggers builds its triggers from the item parsed
        // here.
        setupStatUploadSchedule(statUploadSchedule);

        setupCronTriggers();
    }

    public boolean isInSchedule(DateTime dt) throws QException {
        if (scheduleExistsAndIsValid()) {
            DataUploadScheduleItem item = scheduleItems.get(0);
            DateTime.Property pDt = dt.dayOfWeek();
            // The US locale gives English short day names such as "Mon", whatever the system
            // default locale is.
            String shortDayName = pDt.getAsShortText(Locale.US);
            // Hour and minute are not zero-padded, so 9:05 is passed to isInUploadSchedule as
            // "9:5".
            String time = dt.getHourOfDay() + ":" + dt.getMinuteOfHour();

            return item.isInUploadSchedule(shortDayName, time);
        }
        return SCHEDULE_ALWAYS_ENABLED;
    }

    private void setupCronTriggers() {
        // Runs even when the new schedule is invalid, so clearing the schedule also stops earlier
        // pause and resume runs.
        cancelExistingTriggers();

        if (scheduleExistsAndIsValid()) {
            DataUploadScheduleItem item = scheduleItems.get(0);
            // Pause fires at the window's end and resume at its start, so the queues are held
            // outside the window.
            pauseTask.schedule(new CronTrigger(cronStringBuilder.buildCronString(item.getDays(), item.getTo())));
            resumeTask.schedule(new CronTrigger(cronStringBuilder.buildCronString(item.getDays(), item.getFrom())));
        } else {
            log.info("Upload schedule not set. Events will be uploaded 24/7");
        }
    }

    void cancelExistingTriggers() {
        pauseTask.cancel();
        resumeTask.cancel();
    }

    private boolean scheduleExistsAndIsValid() {
        return (scheduleExists() && scheduleIsValid(scheduleItems.get(0)));
    }

    private boolean scheduleIsValid(DataUploadScheduleItem item) {
        return (item != null && item.getDays() != null && item.getFrom() != null && item.getTo() != null);
    }

    private boolean scheduleExists() {
        return (scheduleItems != null && scheduleItems.size() > 0);
    }

    private void setupStatUploadSchedule(String statUploadSchedule) {
        try {
            // Cleared first, so a blank or unparsable string leaves no window from a previous init
            // and uploads run 24/7.
            scheduleItems.clear();
            if (scheduleStringIsSet(statUploadSchedule)) {
                DataUploadScheduleItem scheduleItem = new DataUploadScheduleItem(statUploadSchedule);
                scheduleItems.add(scheduleItem);
            }

        } catch (Exception e) {
            // The literal in the first placeholder is the property name, logged so the failing
            // setting can be found.
            log.warn("Could not resolve stat upload schedule [{}] : {} : Events will be uploaded 24/7", "stat.upload.schedule", e.getMessage());
        }
    }

    private boolean scheduleStringIsSet(String statUploadSchedule) {
        return statUploadSchedule != null && statUploadSchedule.trim().length() > 0;
    }

    List<DataUploadScheduleItem> getScheduleItems() {
        return scheduleItems;
    }

    /**
     * A null list is accepted. scheduleExists treats it as no schedule, and a later
     * setupStatUploadSchedule fails on clear inside its try and only logs.
     */
    void setScheduleItems(List<DataUploadScheduleItem> scheduleItems) {
        this.scheduleItems = scheduleItems;
    }

    public void setPauseTask(PauseQueueScheduleTaskBean pauseTask) {
        this.pauseTask = pauseTask;
    }

    public void setResumeTask(ResumeQueueScheduleTaskBean resumeTask) {
        this.resumeTask = resumeTask;
    }
}
