/*
 * Holds one appointment read from central's JSON, adding Calendar start and end times to
 * BaseQPAppointment; unknown JSON fields are dropped.
 */
package com.raltarel.qp.calendar.rest.client.model;

import java.io.Serializable;
import java.util.Calendar;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A central appointment before 5.3, with Calendar times.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QPAppointment extends BaseQPAppointment implements Serializable {

	/**
	 * Calendar is mutable and the getters hand out the stored instance, so a caller changing it
	 * changes this appointment too.
	 */
	private Calendar startTime;
	private Calendar endTime;

	public QPAppointment() {
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}
}
