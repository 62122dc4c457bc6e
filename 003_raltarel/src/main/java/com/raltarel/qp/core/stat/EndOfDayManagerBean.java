/*
 * Schedules a daily end-of-day job on a java.util.Timer. schedule() reads the central schedule
 * parameter for the default agent profile, or a built-in default, and checks it as a 24-hour HH:MM
 * string. It then parses hour and minute into fields and computes the delay to the next such time
 * on the server clock. The timer runs an EndOfDayTask after that delay and then every 24 hours;
 * @PreDestroy cancels it.
 */
package com.raltarel.qp.core.stat;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.constants.SystemParameterDefaultValues;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.Timer;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EndOfDayManagerBean is a timer that will schedule a task to run at a configurable time.
 */
@Stateless
public class EndOfDayManagerBean {

	/**
	 * Created lazily by schedule() and reused across calls, so each call adds another repeating
	 * task to the same timer thread.
	 */
	private Timer timer;

	private TimeUtilV2 timeUtil = new TimeUtilV2();
	private static final Long ONE_DAY_IN_MILLI_SECONDS = 24*60*60*1000L;
	/**
	 * Whole-string match of a two-digit hour 00–23, a colon and a two-digit minute 00–59, which
	 * fixes the length at five characters that the substring offsets below rely on.
	 */
	protected static final String HOUR_AND_MINUTE_VALIDATION = "(0[0-9]|1[0-9]|2[0-3]):(0[0-9]|[1-4][0-9]|5[0-9])";
	protected static final String SCHEDULE_PARAMETER = "stat.endOfDay.schedule.central";
	private Integer startHour;
	private Integer startMinute;
	private String schedule;
	
	@EJB
	private CentralAgentEventManagerBean statEventManagerBean;

	@EJB
	private CentralSystemManager centralSystemManager;

	private static final Logger log = LoggerFactory.getLogger(EndOfDayManagerBean.class);
	
	public void schedule() throws QException {
		setupScheduleStartTime();
		long startTime = getScheduleTimeStart();
		log.info("Next end-of-day event for central will run in {} seconds. End of day schedule : {}", startTime / 1000, schedule);
		if (timer == null) {
			timer = new Timer();
		}
		// First run after startTime milliseconds, then a fixed period of one day.
		timer.schedule(new EndOfDayTask(statEventManagerBean), startTime, ONE_DAY_IN_MILLI_SECONDS);
	}

	@PreDestroy
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			// A cancelled java.util.Timer rejects new tasks, so clearing the reference lets a
			// later schedule() build a fresh one.
			timer = null;
		}
	}
	
	public void setupScheduleStartTime() throws QException {
		schedule = getDefaultSchedule();
		// Validation runs before parsing, so a null or malformed value fails with E5004 or E5011
		// rather than an index or parse error.
		validateSystemParameterForDefaultAgentProfile(schedule);
		setupStartHour(schedule);
		setupStartMinute(schedule);
	}

	private String getDefaultSchedule() throws QException {
		SystemParameter systemParameter = centralSystemManager.getSystemParameterForDefaultAgentProfile(SCHEDULE_PARAMETER);
		// A missing parameter falls back to the built-in default; a parameter whose value is null
		// still reaches validation and fails there.
		if (systemParameter != null) {
			return systemParameter.getValue();
		} else {
			return SystemParameterDefaultValues.STAT_END_OF_DAY_SCHEDULE_CENTRAL.toString();
		}
	}
	
	protected void setupStartMinute(String schedule) throws QException {
		String startMinuteAsString = schedule.substring(3,5);
		try {
			startMinute = Integer.parseInt(startMinuteAsString);
		} catch (NumberFormatException nfe) {
			throw new QException(QExceptionCode.E1501, new String[] { startMinuteAsString, "Schedule format passed validation but cannot parse minute" });
		}
	}
	
	protected void setupStartHour(String schedule) throws QException {
		String startHourAsString = schedule.substring(0,2);
		try {
			startHour = Integer.parseInt(startHourAsString);
		} catch (NumberFormatException nfe) {
			throw new QException(QExceptionCode.E1501, new String[] { startHourAsString, "Schedule format passed validation but cannot parse hour" });
		}
	}
	
	protected void validateSystemParameterForDefaultAgentProfile(String schedule) throws QException {
		if (schedule == null) {
			throw new QException(QExceptionCode.E5004, new String[] { SCHEDULE_PARAMETER });
		}
		if (!schedule.matches(HOUR_AND_MINUTE_VALIDATION)) {
			throw new QException(QExceptionCode.E5011, new String[] { SCHEDULE_PARAMETER, schedule, HOUR_AND_MINUTE_VALIDATION});
		}
	}
	
	protected long getScheduleTimeStart() {
		DateTime serverTime = timeUtil.getServerTimeAsDateTime();
		DateTime scheduleTimeToday = serverTime.withTimeAtStartOfDay().plusHours(startHour).plusMinutes(startMinute);
		// Strictly after, so a server time equal to the schedule time moves the run to tomorrow.
		// Example: at 22:15 with schedule 23:30 the delay is 75 minutes, 4,500,000 ms; at 23:45 it
		// is tomorrow's 23:30, 85,500,000 ms.
		boolean scheduleToday = scheduleTimeToday.isAfter(serverTime.getMillis()); 
		//We want to be able to schedule for the same day if the start time is in the future
		if (scheduleToday) {
			return (scheduleTimeToday.getMillis() - serverTime.getMillis());
		}
		DateTime scheduleTimeTomorrow = scheduleTimeToday.plusDays(1);
		return (scheduleTimeTomorrow.getMillis() - serverTime.getMillis());
	}
	
	/**
	 * Replaces the clock that getScheduleTimeStart reads.
	 */
	protected void setTimeUtil(TimeUtilV2 timeUtil) {
		this.timeUtil = timeUtil;
	}
	
	protected void setCentralSystemManager(CentralSystemManager centralSystemManager) {
		this.centralSystemManager = centralSystemManager;
	}
}
