/*
 * Checks that AppointmentServiceClient.registerAppointment passes on a CalException raised while
 * it reads settings, rather than finishing the registration. The client's settingsUtil field is
 * replaced by a SettingsUtil whose getDeploymentMode always throws, and the test then looks for
 * that exception's code.
 */
package com.raltarel.qp.calendar.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.util.SettingsUtil;

import java.util.Collections;

import org.junit.Test;

public class AppointmentServiceClientTest {

	/** A failure while resolving the customers (no deployment settings to read) fails the registration, before anything is sent without them. */
	@Test
	public void aCustomerThatCannotBeResolvedFailsTheRegistration() throws Exception {
		AppointmentServiceClient client = new AppointmentServiceClient();
		// The field is assigned directly rather than injected. The override throws code E140 on
		// every deployment-mode read.
		client.settingsUtil = new SettingsUtil() {
			@Override
			public String getDeploymentMode() throws CalException {
				throw new CalException("Cannot read setting, no group matches 'deploymentSettings'", CalExceptionCode.E140);
			}
		};
		Appointment appointment = new Appointment();
		appointment.setStatus(20);
		appointment.setStart("2099-01-07T09:00:00.000+0000");
		appointment.setEnd("2099-01-07T09:30:00.000+0000");
		// A single customer id gives the registration a customer to resolve.
		appointment.setCustomers(Collections.singletonList(7));
		try {
			client.registerAppointment(appointment);
			// This line is reached only if registerAppointment returns normally, and the test
			// counts that as a failure.
			fail("registered without its customer");
		} catch (CalException e) {
			// The code must be the one thrown by the settings override, which shows that the
			// exception is passed on and not replaced by another.
			assertEquals(CalExceptionCode.E140, e.getCalExceptionCode());
		}
	}
}
