/*
 * Adds a customer list to the shared booking fields; the list starts empty, so a request without
 * customers gives an empty list, not null.
 */
package com.raltarel.qp.calendar.rest.dto;

import com.raltarel.qp.calendar.model.Customer;
import java.util.ArrayList;
import java.util.List;

/**
 * Booking request for several customers.
 */
public class MultiCustomerBookingInformationDTO extends BaseBookingInformationDTO {

	private List<Customer> customers = new ArrayList<Customer>();

	public MultiCustomerBookingInformationDTO() {
	}

	public List<Customer> getCustomers() {
		return customers;
	}

	public void setCustomers(List<Customer> customers) {
		this.customers = customers;
	}
}
