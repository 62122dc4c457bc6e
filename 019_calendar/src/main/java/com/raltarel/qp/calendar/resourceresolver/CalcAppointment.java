/*
 * Turns an appointment's stored start and end strings into immutable Joda times in the branch's
 * zone, fixed once in the constructor.
 */
package com.raltarel.qp.calendar.resourceresolver;

import com.raltarel.qp.calendar.util.TimeUtil;

import java.util.TimeZone;

import org.joda.time.DateTime;

/**
 * The times of an appointment as needed for slot calculation, read in the time zone of its branch.
 */
public class CalcAppointment {

	private final DateTime startDateTime;
	private final DateTime endDateTime;
	private final boolean allDay;

	/**
	 * start and end are ISO strings with millis and offset, e.g. "2020-01-30T09:00:00.000+0000". A
	 * null allDay counts as false.
	 */
	public CalcAppointment(String start, String end, Boolean allDay, TimeZone timeZone) {
		// withZone keeps the instant and changes only the zone, so in January 09:00 at +0000 reads
		// as 10:00 in Europe/Stockholm.
		this.startDateTime = TimeUtil.parseToDateTime(start).withZone(TimeUtil.getTimeZone(timeZone));
		this.endDateTime = TimeUtil.parseToDateTime(end).withZone(TimeUtil.getTimeZone(timeZone));
		// Checking for null first avoids an unboxing failure when the flag is missing.
		this.allDay = allDay != null && allDay;
	}

	public DateTime getStartDateTime() {
		return startDateTime;
	}

	public DateTime getEndDateTime() {
		return endDateTime;
	}

	public boolean getAllDay() {
		return allDay;
	}
}
