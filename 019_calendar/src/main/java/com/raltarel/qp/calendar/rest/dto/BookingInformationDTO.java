/*
 * Adds a single customer to the shared booking fields; the customer stays null when the request
 * has none.
 */
package com.raltarel.qp.calendar.rest.dto;

import com.raltarel.qp.calendar.model.Customer;

/**
 * Booking request for one customer.
 */
public class BookingInformationDTO extends BaseBookingInformationDTO {

	private Customer customer;

	public BookingInformationDTO() {
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
