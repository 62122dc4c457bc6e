package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Appointments are looked up by Long customer id alone, with no branch scope.
 */
public interface CustomerAppointmentConnector {

	/**
	 * Get all appointments booked for the customer identified with customerId
	 *
	 * @param customerId Only appointments made for this customer will be returned
	 * @return List of appointments that has this customer as participant
	 */
	public List<Appointment> getAppointmentsForCustomer(Long customerId) throws QException;

}
