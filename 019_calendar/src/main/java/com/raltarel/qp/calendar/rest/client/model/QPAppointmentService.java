/*
 * Holds one service from central's JSON and gives it id-based identity, so sets and maps of
 * services collapse entries with the same id whatever their name or duration.
 */
package com.raltarel.qp.calendar.rest.client.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A service as known by central; duration is in seconds. Services are equal when their ids are,
 * so the same service listed by several branches counts once.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QPAppointmentService implements Serializable {

	private Integer id;
	private String name;
	private Integer duration;

	public QPAppointmentService() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// A null id matches nothing but the same object, so services without ids never merge with
		// each other.
		if (!(o instanceof QPAppointmentService) || id == null) {
			return false;
		}
		return id.equals(((QPAppointmentService) o).getId());
	}

	@Override
	public int hashCode() {
		// Falls back to the identity hash for a null id, which keeps it consistent with equals
		// treating such services as distinct.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
