/*
 * Finds appointments that start inside a time window ahead of now and hands each eligible one to
 * an AppointmentReminderSenderThread on a fixed pool of 10 threads. process computes the window
 * and asks for the branch IDs with reminders in it, passing the bounds as UTC strings. It keeps
 * only branches listed in the "AR" branch setting. For each kept branch it formats the window in
 * that branch's time zone and calls sendReminderNotifications, which pages through results by
 * update time and recurses while a page comes back full. The pool is shut down when process ends.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.api.connectors.dto.AppointmentService;
import com.raltarel.qp.notification.integration.sms.util.C;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.wrapper.AppointmentClientWrapper;
import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;
import com.raltarel.qp.notification.integration.wrapper.BranchWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppointmentReminderWorker {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private static final String DATE_FORMAT_STRING_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final DateTimeFormatter DATE_FORMAT_TIMEZONE_WITH_TIMEZONE = DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITH_TIMEZONE);
    private static final String DATE_FORMAT_STRING_WITHOUT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss";
    private static final DateTimeFormatter DATE_FORMAT_TIMEZONE_WITHOUT_TIMEZONE = DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITHOUT_TIMEZONE);
    /**
     * Window bounds shared by process and getBranchIdsForSendReminders; they are null until
     * process sets them.
     */
    private DateTime startTimeFrom = null;
    private DateTime toTimeFrom = null;
    private String maxResults = "";
    /**
     * Distance from now to the window's end, in milliseconds; it is cast to int when used, so any
     * fraction is dropped.
     */
    private double millisecondsForward = 0.0;
    private ExecutorService executor = null;

    public AppointmentReminderWorker(double millisecondsForward) {
        this.millisecondsForward = millisecondsForward;
        // Reminder sends for every branch handled in one process call share these 10 threads.
        executor = Executors.newFixedThreadPool(10);
    }

    public void process() {
        try {
            // For example, millisecondsForward 86,400,000 and AR_refresh 5 give a window from now
            // plus 23 h 55 min to now plus 24 h.
            toTimeFrom = new DateTime().plusMillis((int) millisecondsForward);
            startTimeFrom = toTimeFrom.minusMinutes(Settings.getInt("AR_refresh"));
            maxResults = getMaxResults();
            List<Integer> selectedBranchList = new ArrayList<Integer>();
            // fetch the selected branches from notification property file
            int[] selectedBranches = Settings.getBranches("AR");
            for (int branchIds : selectedBranches) {
                selectedBranchList.add(branchIds);
            }
            List<Integer> branchIds = getBranchIdsForSendReminders();
            // A null list means the branch lookup threw (logged only at debug level), and then
            // nothing is sent.
            if (branchIds != null) {
                for (Integer branchId : branchIds) {
                    if (selectedBranchList.contains(branchId)) {
                        try {
                            BranchWrapper branch = AppointmentClientWrapper.getBranch(branchId);
                            List<AppointmentService> services = AppointmentClientWrapper.getServices(branchId);
                            String fromDateTime = getTimeAsString(startTimeFrom.toDate(), branch.getTimeZone());
                            String toDateTime = getTimeAsString(toTimeFrom.toDate(), branch.getTimeZone());
                            // Starts with lastAppointmentId 0 and the epoch as update time, so the
                            // first page starts from the earliest update time and any positive
                            // appointment ID passes the ID check.
                            sendReminderNotifications(0, maxResults, branch, services, fromDateTime, toDateTime, "1970-01-01T00:00:00");
                        } catch (Exception e) {
                            log.error("Exception while sending reminder notifications for branch " + branchId + " : " + e.getMessage());
                        }
                    } else {
                        log.debug("The appointment reminder is not enabled for this branch");
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Exception while sending reminder notifications : " + e.getMessage());
        } finally {
            // After shutdown, queued sends still run but later execute calls are rejected, so one
            // instance serves a single process call.
            executor.shutdown();
        }
    }

    private List<Integer> getBranchIdsForSendReminders() {
        List<Integer> branchIds = null;
        try {
            String fromTime = getTimeAsString(startTimeFrom.toDate(), DateTimeZone.UTC.getID());
            String toTime = getTimeAsString(toTimeFrom.toDate(), DateTimeZone.UTC.getID());
            branchIds = AppointmentClientWrapper.getBranchIdsForSendReminders(fromTime, toTime);
        } catch (Exception rootCause) {
            log.debug(rootCause.getMessage());
        }
        return branchIds;
    }

    /**
     * Fetches one page of up to maxResults appointments for the window, starting from
     * updateTimeFrom, and queues a send for each eligible one. When the page is full, it calls
     * itself for the next page.
     */
    private void sendReminderNotifications(long lastAppointmentId, String maxResults, BranchWrapper branch, List<AppointmentService> services, String startTimeFrom, String startTimeTo, String updateTimeFrom) {
        List<AppointmentWrapper> appointments = AppointmentClientWrapper.getAppointmentReminders(branch, services, startTimeFrom, startTimeTo, updateTimeFrom, maxResults);
        for (AppointmentWrapper appointment : appointments) {
            // Service-level switch: an appointment is skipped when reminders are off for its
            // branch and service, even though the branch itself is selected.
            if (!Settings.isEnabled("AR", branch.getId(), appointment.getServiceId().intValue())) {
                log.info("The appointment reminder is not enabled for this service");
                continue;
            }
            String appointmentStatus = appointment.getStatus();
            // Only CREATED or RESCHEDULED appointments, compared ignoring case, get a reminder.
            boolean invalidAppointment = !appointmentStatus.equalsIgnoreCase("CREATED") && !appointmentStatus.equalsIgnoreCase("RESCHEDULED");
            // Skips appointments whose numeric ID is not above the previous page's last ID, so the
            // appointment a new page starts from is not sent twice.
            if (!invalidAppointment && lastAppointmentId < Long.parseLong(appointment.getAppointmentId())) {
                if (log.isDebugEnabled()) {
                    // Appending a space before taking the first character keeps an empty first
                    // name from making substring throw; only the initial is logged.
                    String statusMessage = String.format("%s, %s, %s ,%s, %s ,%s ", appointment.getAppointmentId(),
                            appointment.getAppointmentExtId(),
                            C.getFormattedDate(appointment.getStartTime().getTime(), "yyyy-MM-dd HH:mm:ss z"),
                            (appointment.getCustomerFirstName() + " ").substring(0, 1),
                            appointment.getServiceName(), appointment.getBranchName());

                    log.debug("Sending Appointment reminder: " + statusMessage);
                }
                AppointmentReminderSenderThread senderThread = new AppointmentReminderSenderThread(SmsServiceFactory.getSmsImplementation(), EmailServiceFactory.getEmailImplementation(), appointment);
                // The thread object is run as a Runnable on the pool, not started on its own.
                executor.execute(senderThread);
            }
        }
        // A page shorter than maxResults ends the paging. For example, with maxResults "1000",
        // 1000 results trigger another call from the last appointment's update time, while 999
        // stop.
        if (appointments.size() == Integer.valueOf(maxResults)) {
            // get the last appointment
            AppointmentWrapper lastAppointment = appointments.get(appointments.size() - 1);
            // get updatedTimeFrom
            String appointmentUpdateTime = new DateTime(lastAppointment.getUpdateTime()).toString(DATE_FORMAT_TIMEZONE_WITHOUT_TIMEZONE);
            // A page that shares one update time would come back the same from that time, so the
            // next page is asked twice as large.
            String nextMaxResults = lastAppointment.getUpdateTime().equals(appointments.get(0).getUpdateTime()) ? String.valueOf(2 * Integer.valueOf(maxResults)) : maxResults;
            // For example, with maxResults "1000" and all 1000 results sharing one update time,
            // the next call asks for 2000.
            sendReminderNotifications(Long.parseLong(lastAppointment.getAppointmentId()), nextMaxResults, branch, services, startTimeFrom, startTimeTo, appointmentUpdateTime);
        }
    }

    /**
     * Falls back to "1000" when the lookup gives null or an empty string. A value that is not a
     * number makes Integer.valueOf throw in sendReminderNotifications, and process logs that per
     * branch.
     */
    private String getMaxResults() {
        String maxResults = P.getP("APPOINTMENT_NOTIFICATIONS_MAX_LIMIT", "1000");
        if (maxResults == null || maxResults.equals("")) {
            maxResults = "1000";
        }
        return maxResults;
    }

    /**
     * Renders the instant in the given zone with milliseconds and a numeric offset such as +0200;
     * an unknown zone ID makes DateTimeZone.forID throw.
     */
    private String getTimeAsString(Date date, String timeZone) {
        DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
        DateTime dateTime = new DateTime(date, dateTimeZone);
        return dateTime.toString(DATE_FORMAT_TIMEZONE_WITH_TIMEZONE);
    }
}
