/*
 * Copies only the id and name of a Resource; the copying constructor needs a non-null resource,
 * which AppointmentDTO checks before calling it.
 */
package com.raltarel.qp.calendar.rest.dto;

import com.raltarel.qp.calendar.model.Resource;
import java.io.Serializable;

/**
 * The resource of an appointment as sent to clients, without its custom data.
 */
public class ResourceDTO implements Serializable {

	private Long id;
	private String name;

	public ResourceDTO() {
	}

	public ResourceDTO(Resource resource) {
		this.id = resource.getId();
		this.name = resource.getName();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
