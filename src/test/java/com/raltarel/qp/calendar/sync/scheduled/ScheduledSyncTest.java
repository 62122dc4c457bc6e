/*
 * Saves a branch, a service and an appointment through the calendar web app's DAOs, then gives the
 * scheduled sync a proxy client in place of its real one. The proxy answers register53Appointment
 * with a central appointment whose id is 41, and every other client method with null. After one
 * send pass, the test reloads the appointment by its local id and expects central's id as its
 * qpId. The app is closed in a finally block.
 */
package com.raltarel.qp.calendar.sync.scheduled;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.dao.ServiceDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.client.AppointmentClient;
import com.raltarel.qp.calendar.rest.client.model.QP53Appointment;
import com.raltarel.qp.testsupport.CalendarWebApp;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

public class ScheduledSyncTest {

	/** An appointment that central has not registered yet is sent again, its services read in the run, and keeps central's id. */
	@Test
	public void registersAnUnsyncedAppointmentWithCentral() throws Exception {
		CalendarWebApp app = new CalendarWebApp("scheduled_sync");
		try {
			Branch branch = new Branch();
			branch.setQpId(3);
			Service service = new Service();
			service.setQpId(5);
			Appointment appointment = new Appointment();
			appointment.setStart("2099-01-07T09:00:00.000+0000");
			appointment.setEnd("2099-01-07T09:30:00.000+0000");
			appointment.setStatus(20);
			// The branch and the service are stored first, so the appointment refers to saved rows
			// rather than to new objects.
			appointment.setBranch(app.bean(BranchDao.class).create(branch));
			appointment.setServices(Collections.singletonList(app.bean(ServiceDao.class).create(service)));
			AppointmentDao dao = app.bean(AppointmentDao.class);
			// Only the local id is kept; the assertion reloads the row, so it checks what the sync
			// wrote, not this in-memory object.
			Long id = dao.createAppointment(appointment).getId();
			QP53Appointment registered = new QP53Appointment();
			registered.setId(41);
			ScheduledSync sync = app.bean(ScheduledSync.class);
			// The client is swapped on the bean after the app has started, so the send pass below
			// uses the proxy and no request leaves the test.
			sync.setAppointmentServiceClient((AppointmentClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppointmentClient.class },
					(p, m, a) -> "register53Appointment".equals(m.getName()) ? registered : null));

			sync.sendAppointmentsToOrchestra();

			assertEquals(Integer.valueOf(41), ((Appointment) dao.findById(id)).getQpId());
		} finally {
			app.close();
		}
	}
}
