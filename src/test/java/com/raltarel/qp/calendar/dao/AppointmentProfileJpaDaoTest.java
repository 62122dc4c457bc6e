/*
 * Creates a branch, a resource group at it with no resources and a 30-minute service, then stores
 * a profile that joins them but has no capacity. The DAO must still list the profile. Asking for
 * available dates for that branch and service must return an empty result rather than fail.
 */
package com.raltarel.qp.calendar.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.ResourceGroup;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.testsupport.CalendarWebApp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joda.time.Minutes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The appointment profile DAO as web.xml joins the back end, on an in-memory H2 database. */
public class AppointmentProfileJpaDaoTest {

	static CalendarWebApp app;
	static AppointmentProfileDao dao;

	@BeforeClass
	public static void start() throws Exception {
		app = new CalendarWebApp("profiles");
		dao = app.bean(AppointmentProfileDao.class);
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	@Test
	public void aProfileWithoutCapacityIsListedAndGivesNoDates() throws Exception {
		Branch branch = new Branch();
		branch.setName("Harbour");
		branch.setTimeZone("Europe/Stockholm");
		branch = app.bean(BranchDao.class).create(branch);
		ResourceGroup group = new ResourceGroup();
		group.setName("Desks");
		group.setBranch(branch);
		group = app.bean(ResourceGroupDao.class).create(group);
		Service service = new Service();
		service.setName("Loans");
		service.setPublicId("loans");
		service.setDuration(30);
		service = app.bean(ServiceDao.class).create(service);
		AppointmentProfile profile = new AppointmentProfile();
		profile.setName("Weekdays");
		profile.setResourceGroup(group);
		profile.setServices(Arrays.asList(service));
		profile.setInterval(15);
		profile.setBookingPeriodDays(7);
		dao.create(profile);

		// The empty parameter map asks for every profile; this class's database holds only this
		// one, so the count is 1.
		assertEquals(1, dao.getAll(new HashMap<String, List<String>>()).size());
		// The branch is looked up by the public id its create call filled in, and the service by
		// its public id loans.
		assertTrue(dao.getAvailableAppointmentDates(branch.getPublicId(), "loans", Minutes.minutes(30)).isEmpty());
	}
}
