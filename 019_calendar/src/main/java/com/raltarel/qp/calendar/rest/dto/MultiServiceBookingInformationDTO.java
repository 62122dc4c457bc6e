/*
 * Extends the multi customer request with a service list, so one request carries customers,
 * services and the free-text fields; the service list starts empty.
 */
package com.raltarel.qp.calendar.rest.dto;

import com.raltarel.qp.calendar.model.Service;
import java.util.ArrayList;
import java.util.List;

/**
 * Booking or reservation request for several services; only the public ids of the services are
 * read.
 */
public class MultiServiceBookingInformationDTO extends MultiCustomerBookingInformationDTO {

	private List<Service> services = new ArrayList<Service>();

	public MultiServiceBookingInformationDTO() {
	}

	public List<Service> getServices() {
		return services;
	}

	public void setServices(List<Service> services) {
		this.services = services;
	}
}
