package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.api.connectors.dto.AppointmentService;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.notification.client.connectors.rest.EntryPointClient;
import com.raltarel.qp.notification.integration.sms.util.C;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.wrapper.AppointmentClientWrapper;
import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;
import com.raltarel.qp.notification.integration.wrapper.BranchWrapper;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which send pending confirmations
 */
public class AppointmentConfirmationWorker {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The pattern with an offset is used for the stored last-run value and the branch window
     * bounds. The pattern without one is used only for the continuation start time when paging.
     */
    private static final String DATE_FORMAT_STRING_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final DateTimeFormatter DATE_FORMAT_TIMEZONE_WITH_TIMEZONE = DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITH_TIMEZONE);
    private static final String DATE_FORMAT_STRING_WITHOUT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss";
    private static final DateTimeFormatter DATE_FORMAT_TIMEZONE_WITHOUT_TIMEZONE = DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITHOUT_TIMEZONE);

    private String appConfirmVariableName = "";

    private GlobalVariable confirmVariable;
    /**
     * Fixed when the worker is built. It is the upper bound for every branch and becomes the next
     * last-run value, so one pass's window starts where the previous one ended.
     */
    private Date currentTimeStamp = new Date();
    private String lastRun = "";
    private String maxResults = "";
    private ExecutorService executor = null;

    public AppointmentConfirmationWorker(String appConfirmVariableName) {
	    this.appConfirmVariableName = appConfirmVariableName;
	    // Each worker has its own pool of ten threads. Sends run asynchronously, so process can
	    // return before they finish.
	    executor = Executors.newFixedThreadPool(10);
    }

    /**
     * Process the sending of confirmations and update the last run variable
     */
    public void process() {
    	try {
    		// The global variable holds the end of the previous window as UTC text in the pattern
    		// with an offset.
    		confirmVariable = EntryPointClient.getGlobalVariable(appConfirmVariableName);
    		lastRun = confirmVariable.getValue();

            maxResults = this.getMaxResults();

            List<Integer> selectedBranchList = new ArrayList<Integer>();

            int[] selectedBranches = Settings.getBranches("AC");
            for (int selectedBranch : selectedBranches) {
                selectedBranchList.add(selectedBranch);
            }

            List<Integer> appointmentBranchIds = this.getAppointmentBranchIds();
            // Null when the connector gave no list. No branch is processed, but the last-run value
            // below is still updated.
            if (appointmentBranchIds != null) {
                for (Integer appointmentBranchId : appointmentBranchIds) {
                    if (!selectedBranchList.contains(appointmentBranchId))  {
                        log.debug("The appointment confirmation is not enabled for this branch");
                        continue;
                    }
                    BranchWrapper branch = AppointmentClientWrapper.getBranch(appointmentBranchId);
                    List<AppointmentService> services = AppointmentClientWrapper.getServices(appointmentBranchId);
                    // Both bounds are shown in the branch zone, but they keep their offsets, so
                    // the instants they describe do not change.
                    String updateTimeFrom = this.convertUtcToTimeZone(lastRun, branch.getTimeZone());
                    String updateTimeTo = this.getTimeAsString(currentTimeStamp, branch.getTimeZone());
                    sendConfirmationNotifications(0, maxResults, branch, services, updateTimeFrom, updateTimeTo);

                }
            }

            // Update last run variable
            String currentDateUTC = getTimeAsString(currentTimeStamp, DateTimeZone.UTC.getID());
            // Stored in UTC so the next pass can parse it whatever the branch zones are.
            confirmVariable.setValue(currentDateUTC);
            // Reached only if nothing above threw. Otherwise last-run is not updated, and the same
            // window is queried again next time.
            EntryPointClient.setGlobalVariable(confirmVariable);
    	}
    	catch(UniformInterfaceException e) {
            log.warn("Exception while retrieving information about last run : " + e.getMessage());
    	}
        catch(ClientHandlerException e) {
            log.warn("Exception while retrieving information about last run : " + e.getMessage());
        }
        catch (Exception e) {
            log.error("Exception while sending confirmation notifications : " + e.getMessage());
        }
        finally {
            // Stops the pool from taking new tasks. Sends already queued still complete.
            executor.shutdown();
        }
    }

    /**
     * Get all branch IDs from the appointment confirmation which in time interval
     * @return a list of branch IDs
     */
    private List<Integer> getAppointmentBranchIds() {
        List<Integer> branchIds = null;
        // Both bounds carry an explicit offset, so the epoch millis are the same whatever zone is
        // used here. The round trip of currentTimeStamp keeps millisecond precision.
        String timeZone = TimeZone.getDefault().getID();
        DateTime fromDateTime = this.parseToDateTimeInTimeZone(lastRun, timeZone);
        String toDateTimeString = this.getTimeAsString(currentTimeStamp, timeZone);
        DateTime toDateTime = this.parseToDateTimeInTimeZone(toDateTimeString, timeZone);

        try {
            // Get all branches that have confirmations to send for the time interval
            branchIds = AppointmentClientWrapper.getBranchIdsForSendConfirmations(
                    fromDateTime.getMillis(),
                    toDateTime.getMillis()
            );
        }
        catch(Exception e) {
            // Failures are logged at debug level and passed on, so the last-run value is kept.
            log.debug(e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);
        }

        return branchIds;
    }

    /**
     * Method calls the appointment connector, gets the confirms to send limited by the max limit parameter.
     * There can be a case when max limit is reached for max number of appointments per-branch, then the
     * sending confirmations should be continued from the new time
     * @param lastAppointmentId - ID of last processed appointment
     * @param maxResults - maximum results from qp information
     * @param branch - branch information
     * @param services - services information
     * @param updateTimeFrom - From time period
     * @param updateTimeTo - To time period
     */
    private void sendConfirmationNotifications(long lastAppointmentId, String maxResults, BranchWrapper branch, List<AppointmentService> services, String updateTimeFrom, String updateTimeTo) {

        List<AppointmentWrapper> appointments = AppointmentClientWrapper.getAppointmentConfirmations(branch, services, updateTimeFrom, updateTimeTo, maxResults);
        for (AppointmentWrapper appointment : appointments) {
            if (!Settings.isEnabled("AC", branch.getId(), appointment.getServiceId().intValue())) {
                log.debug("The appointment confirmation is not enabled for this service");
                continue;
            }

            // Only CREATED appointments are sent. On a continuation page, IDs at or below the
            // previous page's last ID were already handled and are skipped. The first call passes
            // 0, so all are accepted.
            if ("CREATED".equalsIgnoreCase(appointment.getStatus()) && lastAppointmentId < Long.parseLong(appointment.getAppointmentId())) {
                if (log.isDebugEnabled()) {
                    // Only the first initial is logged. The appended space keeps substring from
                    // failing on an empty name.
                    log.debug(String.format("Send Appointment confirmation: %s %s %s %s %s %s", 
                            appointment.getAppointmentId(), appointment.getAppointmentExtId(), 
                            C.getFormattedDate(appointment.getStartTime().getTime(), "yyyy-MM-dd HH:mm:ss z"), 
                            (appointment.getCustomerFirstName() + " ").substring(0, 1), 
                            appointment.getServiceName(), appointment.getBranchName()));
                }

                // Set before the thread is created, because the thread serialises the appointment
                // for the message tokens.
                appointment.setBranchTimeZoneID(branch.getTimeZoneID());
                AppointmentConfirmationSenderThread senderThread = new AppointmentConfirmationSenderThread(SmsServiceFactory.getSmsImplementation(),
                        EmailServiceFactory.getEmailImplementation(), appointment);
                executor.execute(senderThread);
            }
        }

        // A full page means more results may remain. With a limit of 1000, a page of 1000 fetches
        // another page and a page of 999 stops. Each full page adds one level of recursion.
        if (appointments.size() == Integer.valueOf(maxResults)) {
            AppointmentWrapper lastAppointment = appointments.get(appointments.size() - 1);
            // Rendered in the JVM default zone with no offset. The next page starts at the last
            // appointment's update time.
            String appointmentUpdateTime = (new DateTime(lastAppointment.getUpdateTime())).toString(DATE_FORMAT_TIMEZONE_WITHOUT_TIMEZONE);
            // A page that shares one update time would come back the same from that time, so the
            // next page is asked twice as large.
            String nextMaxResults = lastAppointment.getUpdateTime().equals(appointments.get(0).getUpdateTime()) ? String.valueOf(2 * Integer.valueOf(maxResults)) : maxResults;
            sendConfirmationNotifications(Long.parseLong(lastAppointment.getAppointmentId()), nextMaxResults , branch, services, appointmentUpdateTime, updateTimeTo);
        }
    }

    /**
     * Get maximum limit of appointment notifications.
     * @return the maximum results obtained from qp parameters
     */
    private String getMaxResults() {

        String maxResults = P.getP("APPOINTMENT_NOTIFICATIONS_MAX_LIMIT", "1000");
        // Also falls back to 1000 when the parameter comes back empty.
        if (maxResults == null || maxResults.equals("")) {
            maxResults = "1000";
        }

        return maxResults;
    }

    /**
     * Convert the string representation of date and time to DateTime
     */
    private DateTime parseToDateTimeInTimeZone(String time, String timeZone) {
        // An unknown zone ID becomes GMT here, while DateTimeZone.forID throws for the same ID.
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZone));
        DateTimeFormatter formatter = DATE_FORMAT_TIMEZONE_WITH_TIMEZONE.withZone(dateTimeZone);
        // Text that does not match the pattern with an offset throws IllegalArgumentException,
        // which process catches.
        return formatter.parseDateTime(time);
    }

    /**
     * Convert a date String in UTC time line to local time line.
     * @param time Date time in string format
     * @param timeZone timezone parameter
     * @return the timeZone UTC to current time
     */
    private String convertUtcToTimeZone(String time, String timeZone) {
        // The instant is unchanged and only the displayed offset moves. For example, 12:00 UTC
        // becomes 13:00+0100 in a zone at +1.
        DateTime utcTime = this.parseToDateTimeInTimeZone(time, DateTimeZone.UTC.getID());
        //Convert it to another time zone
        DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
        DateTime dateTime = utcTime.withZone(dateTimeZone);
        return dateTime.toString(DATE_FORMAT_TIMEZONE_WITH_TIMEZONE);
    }

    /**
     * Get the date time as a string in the given time zone
     * @param date the date to format
     * @param zid TimeZone ID.
     * @return String format of Time zone
     */
    private String getTimeAsString(Date date, String zid) {
        // DateTimeZone.forID throws IllegalArgumentException for an unknown zone ID.
        DateTimeZone dateTimeZone = DateTimeZone.forID(zid);
        DateTime dateTime = new DateTime(date, dateTimeZone);
        return dateTime.toString(DATE_FORMAT_TIMEZONE_WITH_TIMEZONE);
    }
}
