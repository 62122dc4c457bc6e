/*
 * Sets up a complete bookable calendar through the DAOs of the running back end: a branch, a
 * 30-minute service, one resource in a group at that branch, an every-day capacity from 08:00 to
 * 17:00, and a profile with a 15-minute interval. Each create's return value replaces the local
 * variable, so later links carry the stored entities. A blocking appointment closes the branch for
 * one hour. The controller is then asked for 30 minutes at 11:00+01:00, exactly when the blocking
 * ends, and the reservation must land on the only resource.
 */
package com.raltarel.qp.calendar.controller;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.AppointmentProfileDao;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.dao.CapacityDao;
import com.raltarel.qp.calendar.dao.ResourceDao;
import com.raltarel.qp.calendar.dao.ResourceGroupDao;
import com.raltarel.qp.calendar.dao.ServiceDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Capacity;
import com.raltarel.qp.calendar.model.CapacityDay;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.ResourceGroup;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.testsupport.CalendarWebApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.joda.time.Minutes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Booking through the controller of the back end as its web.xml joins the Spring context, on an in-memory H2 database. */
public class AppointmentControllerBeanTest {

	/**
	 * Mid-January of next year is always in the future and always in winter time, when
	 * Europe/Stockholm is UTC+01:00. So the blocking 09:00Z to 10:00Z is 10:00 to 11:00 local.
	 */
	private static final String DAY = (Calendar.getInstance().get(Calendar.YEAR) + 1) + "-01-15";

	/**
	 * One web app for the whole class, started before the first case and closed after the last.
	 */
	static CalendarWebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new CalendarWebApp("booking");
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	@Test
	public void aSlotStartingWhenABlockingAppointmentEndsCanBeReserved() throws Exception {
		Branch branch = new Branch();
		branch.setName("Harbour");
		branch.setTimeZone("Europe/Stockholm");
		branch = app.bean(BranchDao.class).create(branch);
		Service service = new Service();
		service.setName("Loans");
		service.setPublicId("loans");
		service.setDuration(30);
		service = app.bean(ServiceDao.class).create(service);
		Resource resource = new Resource();
		resource.setName("Desk 1");
		resource = app.bean(ResourceDao.class).create(resource);
		ResourceGroup group = new ResourceGroup();
		group.setName("Desks");
		group.setBranch(branch);
		group.setResources(Arrays.asList(resource));
		group = app.bean(ResourceGroupDao.class).create(group);
		Capacity capacity = new Capacity();
		capacity.setName("Office hours");
		capacity.setStart("08:00");
		capacity.setEnd("17:00");
		List<CapacityDay> days = new ArrayList<CapacityDay>();
		// Weekday ids 0 to 6 mark all seven days as working days, so the chosen date is open
		// whatever weekday it falls on.
		for (int weekday = 0; weekday < 7; weekday++) {
			CapacityDay day = new CapacityDay();
			day.setWeekdayId(weekday);
			day.setAsAvailableWorkingDay();
			days.add(day);
		}
		capacity.setCapacityDays(days);
		capacity = app.bean(CapacityDao.class).create(capacity);
		AppointmentProfile profile = new AppointmentProfile();
		profile.setName("Every day");
		profile.setResourceGroup(group);
		profile.setServices(Arrays.asList(service));
		profile.setCapacity(capacity);
		profile.setInterval(15);
		// 3650 days keeps next January well inside the booking window.
		profile.setBookingPeriodDays(3650);
		app.bean(AppointmentProfileDao.class).create(profile);
		// the branch is closed from 10:00 to 11:00 local time
		Appointment closed = new Appointment();
		closed.setTitle("Staff meeting");
		closed.setBranch(branch);
		closed.setBlocking(true);
		closed.setStart(DAY + "T09:00:00.000Z");
		closed.setEnd(DAY + "T10:00:00.000Z");
		app.bean(AppointmentDao.class).createAppointment(closed);

		// Lambdas need effectively final locals, and branch was reassigned by create, so it is
		// copied first.
		Branch at = branch;
		List<Service> services = Arrays.asList(service);
		// The start 11:00+01:00 is 10:00Z, the end of the blocking appointment, so the two
		// intervals touch without overlapping.
		Appointment reserved = app.request(() -> app.bean(AppointmentController.class).reserveAppointment(at, services, Minutes.minutes(30),
				DAY + "T11:00:00.000+01:00", DAY));
		// Desk 1 is the only resource in the group, so any successful reservation must use it.
		assertEquals(resource.getId(), reserved.getResource().getId());
	}
}
