/*
 * Holds the free-text parts of a booking request, title, notes and custom, shared by the single
 * and multi customer request types that extend it.
 */
package com.raltarel.qp.calendar.rest.dto;

import java.io.Serializable;

/**
 * What a public booking request gives besides its customers.
 */
public class BaseBookingInformationDTO implements Serializable {

	private String title;
	private String notes;
	private String custom;

	public BaseBookingInformationDTO() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}
}
