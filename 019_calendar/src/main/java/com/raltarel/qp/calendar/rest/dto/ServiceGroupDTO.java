/*
 * Wraps one list of ServiceDTO entries; the list starts empty, so a group without services
 * serialises as an empty list.
 */
package com.raltarel.qp.calendar.rest.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The public services of one appointment profile, bookable together.
 */
public class ServiceGroupDTO implements Serializable {

	private List<ServiceDTO> services = new ArrayList<ServiceDTO>();

	public ServiceGroupDTO() {
	}

	public List<ServiceDTO> getServices() {
		return services;
	}

	public void setServices(List<ServiceDTO> services) {
		this.services = services;
	}
}
