/*
 * Holds one appointment read from central's JSON, adding string start and end times and a user
 * name to what BaseQPAppointment carries; fields missing from the JSON stay null.
 */
package com.raltarel.qp.calendar.rest.client.model;

import java.io.Serializable;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A central 5.3 or later appointment. Times are branch local, without offset, e.g.
 * "2020-01-30T09:00:00".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QP53Appointment extends BaseQPAppointment implements Serializable {

	/**
	 * Kept as text, so placing it on an absolute timeline needs the branch's time zone; nothing
	 * here parses it.
	 */
	private String startTime;
	private String endTime;
	private String userName;

	public QP53Appointment() {
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
