/*
 * Creates one resource in a group, books it from 10:00 to 11:00, and asks the resource DAO for the
 * group's free resources from 10:30 to 11:30. The half-hour overlap must make the resource
 * unavailable, both in the count and in the list.
 */
package com.raltarel.qp.calendar.dao;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.ResourceGroup;
import com.raltarel.qp.testsupport.CalendarWebApp;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The resource DAO as web.xml joins the back end, on an in-memory H2 database. */
public class ResourceJpaDaoTest {

	static CalendarWebApp app;
	static ResourceDao dao;

	@BeforeClass
	public static void start() throws Exception {
		app = new CalendarWebApp("resources");
		dao = app.bean(ResourceDao.class);
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	@Test
	public void aResourceBookedForPartOfTheIntervalIsNotAvailable() throws Exception {
		Resource resource = new Resource();
		resource.setName("Desk 1");
		resource = dao.create(resource);
		ResourceGroup group = new ResourceGroup();
		group.setName("Desks");
		group.setResources(Arrays.asList(resource));
		group = app.bean(ResourceGroupDao.class).create(group);
		Appointment booked = new Appointment();
		booked.setTitle("Visit");
		booked.setResource(resource);
		booked.setStart("2030-06-10T10:00:00.000Z");
		booked.setEnd("2030-06-10T11:00:00.000Z");
		app.bean(AppointmentDao.class).createAppointment(booked);

		// The count is boxed; the cast unboxes it so that assertEquals compares numbers rather
		// than objects.
		assertEquals(0, (int) dao.getAvailableResourceCountInResourceGroupForInterval(group.getId(), "2030-06-10T10:30:00.000Z", "2030-06-10T11:30:00.000Z"));
		assertEquals(0, dao.getAvailableResourcesInResourceGroupForInterval(group.getId(), "2030-06-10T10:30:00.000Z", "2030-06-10T11:30:00.000Z").size());
	}
}
