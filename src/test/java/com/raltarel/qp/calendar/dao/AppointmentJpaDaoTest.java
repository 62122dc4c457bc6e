/*
 * Starts the back end once, creates a branch and a resource that every case shares, and exercises
 * conflict detection, search by branch and start, and paged listing in the appointment DAO. The
 * cases share one database and run in no fixed order. Each case therefore uses its own dates and
 * asserts only what rows left by the other cases cannot change.
 */
package com.raltarel.qp.calendar.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.testsupport.CalendarWebApp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The appointment DAO as web.xml joins the back end, on an in-memory H2 database. */
public class AppointmentJpaDaoTest {

	static CalendarWebApp app;
	static AppointmentDao dao;
	static Branch branch;
	/**
	 * Every appointment the helper builds is on this resource, so any two appointments here can
	 * conflict.
	 */
	static Resource resource;

	@BeforeClass
	public static void start() throws Exception {
		app = new CalendarWebApp("appointments_dao");
		dao = app.bean(AppointmentDao.class);
		branch = new Branch();
		branch.setName("Harbour");
		branch.setTimeZone("Europe/Stockholm");
		branch = app.bean(BranchDao.class).create(branch);
		resource = new Resource();
		resource.setName("Desk 1");
		resource = app.bean(ResourceDao.class).create(resource);
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	@Test
	public void anAppointmentWithinABookedOneOnTheSameResourceConflicts() throws Exception {
		dao.createAppointment(appointment(branch, "2030-06-10T10:00:00.000Z", "2030-06-10T11:00:00.000Z"));
		// 10:15 to 10:45 lies inside the booked 10:00 to 11:00, and both are on the same resource.
		assertTrue(dao.isConflictingAppointment(appointment(branch, "2030-06-10T10:15:00.000Z", "2030-06-10T10:45:00.000Z")));
	}

	@Test
	public void aSearchByBranchAndStartKeepsTheBranchFilter() throws Exception {
		Branch other = new Branch();
		other.setName("Market");
		other.setTimeZone("Europe/Stockholm");
		other = app.bean(BranchDao.class).create(other);
		dao.createAppointment(appointment(branch, "2031-01-10T10:00:00.000Z", "2031-01-10T10:30:00.000Z"));
		// One appointment at each branch, both after the search start; only the one at other may
		// be found.
		dao.createAppointment(appointment(other, "2031-01-10T11:00:00.000Z", "2031-01-10T11:30:00.000Z"));

		Map<String, List<String>> params = new HashMap<String, List<String>>();
		params.put("branch", Arrays.asList(String.valueOf(other.getId())));
		// start bounds the search only from below, so the 2032 appointment of another case also
		// lies after it. That appointment belongs to branch, so a count of 1 shows that the branch
		// filter still holds.
		params.put("start", Arrays.asList("2031-01-01T00:00:00.000Z"));
		List<Appointment> found = dao.search(params);
		assertEquals(1, found.size());
		assertEquals(other.getId(), found.get(0).getBranch().getId());
	}

	@Test
	public void aPageOfAllAppointmentsIsListed() throws Exception {
		dao.createAppointment(appointment(branch, "2032-03-10T10:00:00.000Z", "2032-03-10T10:30:00.000Z"));
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		// limit 1 must cap the result at one row even when other cases have stored more.
		params.put("limit", Arrays.asList("1"));
		assertEquals(1, dao.getAll(params).size());
	}

	private static Appointment appointment(Branch at, String start, String end) {
		Appointment a = new Appointment();
		a.setTitle("Visit");
		a.setBranch(at);
		a.setResource(resource);
		a.setStart(start);
		a.setEnd(end);
		a.setStatus(20);
		return a;
	}
}
