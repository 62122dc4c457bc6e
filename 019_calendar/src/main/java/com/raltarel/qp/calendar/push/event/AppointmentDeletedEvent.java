/*
 * Tells clients that an appointment was removed; because it is sent as a property map, clients
 * receive id, publicId, timeStamp and the fixed eventType APPOINTMENT_DELETED.
 */
package com.raltarel.qp.calendar.push.event;

/**
 * Carries only the id and public id of the deleted appointment.
 */
public class AppointmentDeletedEvent extends Event {

	private static final String EVENT_TYPE = "APPOINTMENT_DELETED";
	private Long id;
	private String publicId;

	public AppointmentDeletedEvent() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPublicId() {
		return publicId;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	@Override
	public String getEventType() {
		return EVENT_TYPE;
	}

}
