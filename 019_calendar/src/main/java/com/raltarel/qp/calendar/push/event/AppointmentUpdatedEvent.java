/*
 * Push event announcing an updated appointment: it carries the appointment as a map of
 * serializable values and reports the fixed type tag APPOINTMENT_UPDATED to whoever sends it.
 */
package com.raltarel.qp.calendar.push.event;

import java.io.Serializable;
import java.util.HashMap;

public class AppointmentUpdatedEvent extends Event {

	private static final String EVENT_TYPE = "APPOINTMENT_UPDATED";

	private HashMap<String, Serializable> appointment;

	public AppointmentUpdatedEvent() {
	}

	public HashMap<String, Serializable> getAppointment() {
		return appointment;
	}

	public void setAppointment(HashMap<String, Serializable> appointment) {
		this.appointment = appointment;
	}

	@Override
	public String getEventType() {
		return EVENT_TYPE;
	}

}
