/*
 * Finds appointments cancelled since the last recorded run and hands each one to an
 * AppointmentCancellationSenderThread on a pool of 10 threads. process reads the last run time, a
 * UTC string in "yyyy-MM-dd'T'HH:mm:ss.SSSZ", from a global variable. For each branch configured
 * for "APP_CANCEL" that is also among the calendar-fetched branches, it queries the window from
 * that time, converted to the branch zone, up to the worker's creation time. After all branches,
 * the creation time in UTC is saved as the new last-run value. The pool is shut down in finally,
 * so one worker serves one process call.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.notification.client.connectors.rest.EntryPointClient;
import com.raltarel.qp.notification.integration.sms.domain.Service;
import com.raltarel.qp.notification.integration.sms.util.C;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.wrapper.AppointmentClientWrapper;
import com.raltarel.qp.notification.integration.wrapper.AppointmentWrapper;
import com.raltarel.qp.notification.integration.wrapper.BranchWrapper;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the appointments cancelled since the last run and sends
 * the appointment cancellation notifications.
 */
public class AppointmentCancellationWorker {
    
    private final Logger  log     = LoggerFactory.getLogger(getClass());

    private static final String DATE_FORMAT_STRING_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; //$NON-NLS-1$
	private static final DateTimeFormatter DATE_FORMAT_TIMEZONE_WITH_TIMEZONE = DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITH_TIMEZONE);

	private static final String DATE_FORMAT_STRING_WITHOUT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSS"; //$NON-NLS-1$
	private static final DateTimeFormatter DATE_FORMAT_TIMEZONE_WITHOUT_TIMEZONE = DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITHOUT_TIMEZONE);

	private String appCancelVariableName = "";
	private GlobalVariable cancelVariable;
    /**
     * Fixed when the worker is built; it is both the upper bound of every query and the value
     * saved as the next last run, so a cancellation after this moment falls into the next run's
     * window.
     */
    private Date currentTimeStamp = new Date();
    private String lastRun = "";
	/**
	 * Page size as a string, passed to the query and compared with the returned page size to
	 * decide whether to fetch another page.
	 */
	private String maxResults = "";
    private ExecutorService executor = null;

    public AppointmentCancellationWorker(String appCancelVariableName) {
    	this.appCancelVariableName = appCancelVariableName;
    	// Sends run in parallel, up to 10 at a time; process does not wait for them.
    	executor = Executors.newFixedThreadPool(10);
    }
    
	public void process() {
		try {
			// Any exception before setGlobalVariable skips saving the new time, so the next run
			// queries again from the old last-run value.
			cancelVariable = EntryPointClient.getGlobalVariable(appCancelVariableName);
			lastRun = cancelVariable.getValue();
			maxResults = getMaxResults();
            int[] selectedBranches = Settings.getBranches("APP_CANCEL");
            List<Integer> calendarFetchedBranchIds = AppointmentClientWrapper.getCalendarFetchedBranchIds();
            for (Integer branchId : selectedBranches) {
	            if (calendarFetchedBranchIds.contains(branchId)) {
		            BranchWrapper branch = AppointmentClientWrapper.getBranch(branchId);
	            	List<Service> services = AppointmentClientWrapper.getCalendarServices(); 
	        		// Same instant in branch time, e.g. a stored 10:00:00.000+0000 becomes
	        		// 12:00:00.000+0200 for a branch two hours ahead of UTC.
	        		String timeFrom = convertUtcToTimeZone(lastRun, branch.getTimeZone());
	        		String timeTo = getTimeAsString(currentTimeStamp, branch.getTimeZone());
	        		// Starting with appointment id 0 lets every cancelled appointment on the first
	        		// page pass the id check.
	        		sendCancellationNotifications(0, maxResults, branch, timeFrom, timeTo, services);
	            }
            }
            // Saved in UTC to match convertUtcToTimeZone, which parses the stored value as UTC.
            String currentDateUTC = getTimeAsString(currentTimeStamp, DateTimeZone.UTC.getID());
			cancelVariable.setValue(currentDateUTC);
			EntryPointClient.setGlobalVariable(cancelVariable);
		} catch (UniformInterfaceException e) {
			log.warn("Exception while retrieving information about cancellation last run : " + e.getMessage());
		} catch (ClientHandlerException e) {
			log.warn("Exception while retrieving information about cancellation last run : " + e.getMessage());
		} catch (Exception e){
			log.error("Exception while sending cancellation notifications : " + e.getMessage());
		} finally {
            // Stops new tasks but lets queued sender threads finish; a later process call on this
            // worker would have its tasks rejected.
            executor.shutdown();
		}
	}

	/**
	 * Fetches one page of cancelled appointments for the branch, queues a send for each qualifying
	 * one, and calls itself for the next page while pages come back full.
	 */
	private void sendCancellationNotifications(long lastAppointmentId, String maxResults, BranchWrapper branch,  String timeFrom, String timeTo, List<Service> services) {
		List<AppointmentWrapper> appointments = AppointmentClientWrapper.getCancelledAppointments(branch, timeFrom, timeTo, maxResults, branch.getTimeZoneID(), services);
		for (AppointmentWrapper appointment : appointments) {
			if (Settings.isEnabled("APP_CANCEL", branch.getId(), appointment.getQpServiceId())) {
				// The end time is formatted in the JVM zone without an offset and the branch zone
				// is appended; the compareTo below then orders it against the current time string
				// by their shared date-time digits.
				String appointmentEndTime = new DateTime(appointment.getEndTime().getTime()).toString(DATE_FORMAT_TIMEZONE_WITHOUT_TIMEZONE)+branch.getTimeZone();
				String currentTime = getTimeAsString(currentTimeStamp, branch.getTimeZone());
				// Sends only for status "CANCELLED" in any case, an end time after now, and an id
				// above the previous page's last id, which skips appointments returned again when
				// the next page starts at the last update time.
				if ("CANCELLED".equalsIgnoreCase(appointment.getStatus())
						&& (appointmentEndTime.compareTo(currentTime) > 0)
						&& (lastAppointmentId < Long.parseLong(appointment.getAppointmentId()))) {
		            if (log.isDebugEnabled()) {
		                log.debug(String.format("Send Appointment cancellation: %s %s %s %s %s %s",
		                		appointment.getAppointmentId(),
		                		appointment.getAppointmentExtId(),
		                		C.getFormattedDate(appointment.getStartTime().getTime(),"yyyy-MM-dd HH:mm:ss z"),
		                		(appointment.getCustomerFirstName() + " ").substring(0, 1),
		                		appointment.getServiceName(),
		                		appointment.getBranchName()
		                		));
		            }
		            AppointmentCancellationSenderThread senderThread = new AppointmentCancellationSenderThread(
		                    SmsServiceFactory.getSmsImplementation(),
		                    EmailServiceFactory.getEmailImplementation(),
		                    appointment
		                    );
		            executor.execute(senderThread);
				}
			} else {
				log.debug("The appointment cancellation is not enabled for this service");	
			}
		}
		// a full page was returned, so fetch the next page after the last appointment
		if (appointments.size() == Integer.valueOf(maxResults)) {
			// The last appointment on the page gives both the next query's start time and the id
			// threshold for the id check.
			AppointmentWrapper lastAppointment = appointments.get(appointments.size()-1);
			// The update time reads as the branch's wall-clock time in the JVM zone, so it is given the
			// branch offset, as the stored history time stamps have.
			String appointmentUpdateTime = new LocalDateTime(lastAppointment.getUpdateTime()).toDateTime(DateTimeZone.forID(branch.getTimeZone())).toString(DATE_FORMAT_TIMEZONE_WITH_TIMEZONE);
			// A page that shares one update time would come back the same from that time, so the
			// next page is asked twice as large.
			String nextMaxResults = lastAppointment.getUpdateTime().equals(appointments.get(0).getUpdateTime()) ? String.valueOf(2 * Integer.valueOf(maxResults)) : maxResults;
			// Recursion depth grows by one per full page; for example, a page size of 1000 whose
			// first and last entries share an update time is retried with 2000.
			sendCancellationNotifications(Long.parseLong(lastAppointment.getAppointmentId()), nextMaxResults, branch, appointmentUpdateTime,timeTo, services);
		}
	}

	/**
	 * Falls back to "1000" both when the setting is absent and when it is set to an empty string.
	 */
	private String getMaxResults() {
		String maxResults = P.getP("APPOINTMENT_NOTIFICATIONS_MAX_LIMIT", "1000");
		if (maxResults == null || maxResults.equals("")) {
			maxResults = "1000";
		}
		return maxResults;
	}

	/**
	 * Any offset in the string fixes the instant; the returned DateTime is moved into the given
	 * zone.
	 */
	private DateTime parseToDateTimeInTimeZone(String time, String timeZone){
		DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZone));
		DateTimeFormatter formatter = DATE_FORMAT_TIMEZONE_WITH_TIMEZONE.withZone(dateTimeZone);
		return formatter.parseDateTime(time);
	}

	/**
	 * Rewrites a stored UTC time string as the same instant in the branch zone, keeping the offset
	 * pattern so it can be passed as a query bound.
	 */
	private String convertUtcToTimeZone(String time, String timeZone){
		DateTime utcTime = parseToDateTimeInTimeZone(time, DateTimeZone.UTC.getID());

		DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
		DateTime dateTime = utcTime.withZone(dateTimeZone);
		return dateTime.toString(DATE_FORMAT_TIMEZONE_WITH_TIMEZONE);
	}
	
	/**
	 * DateTimeZone.forID throws IllegalArgumentException for an unknown zone id, which process
	 * catches in its general handler before saving the new last-run value.
	 */
	private String getTimeAsString(Date date, String timeZone){
		DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
		DateTime dateTime = new DateTime(date, dateTimeZone);
		return dateTime.toString(DATE_FORMAT_TIMEZONE_WITH_TIMEZONE);
	}

}
