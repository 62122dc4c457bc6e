package com.raltarel.qp.calendar.dao;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.ResourceGroup;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** The resource DAO as the back end wires it (XML transaction advice, calendarPU) on an in-memory H2 database. */
public class ResourceJpaDaoTest {

	static GenericXmlApplicationContext ctx;
	static ResourceDao dao;

	@BeforeClass
	public static void start() {
		ctx = new GenericXmlApplicationContext();
		ctx.load("classpath:calendar-context.xml");
		ctx.registerBeanDefinition("dataSource", BeanDefinitionBuilder.genericBeanDefinition(DriverManagerDataSource.class)
				.addPropertyValue("url", "jdbc:h2:mem:resources;DB_CLOSE_DELAY=-1").addPropertyValue("username", "sa").getBeanDefinition());
		ctx.refresh();
		dao = ctx.getBean(ResourceDao.class);
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	@Test
	public void aResourceBookedForPartOfTheIntervalIsNotAvailable() throws Exception {
		Resource resource = new Resource();
		resource.setName("Desk 1");
		resource = dao.create(resource);
		ResourceGroup group = new ResourceGroup();
		group.setName("Desks");
		group.setResources(Arrays.asList(resource));
		group = ctx.getBean(ResourceGroupDao.class).create(group);
		Appointment booked = new Appointment();
		booked.setTitle("Visit");
		booked.setResource(resource);
		booked.setStart("2030-06-10T10:00:00.000Z");
		booked.setEnd("2030-06-10T11:00:00.000Z");
		ctx.getBean(AppointmentDao.class).createAppointment(booked);

		assertEquals(0, (int) dao.getAvailableResourceCountInResourceGroupForInterval(group.getId(), "2030-06-10T10:30:00.000Z", "2030-06-10T11:30:00.000Z"));
		assertEquals(0, dao.getAvailableResourcesInResourceGroupForInterval(group.getId(), "2030-06-10T10:30:00.000Z", "2030-06-10T11:30:00.000Z").size());
	}
}
