package com.raltarel.qp.calendar.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.ResourceGroup;
import com.raltarel.qp.calendar.model.Service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joda.time.Minutes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** The appointment profile DAO as the back end wires it (XML transaction advice, calendarPU) on an in-memory H2 database. */
public class AppointmentProfileJpaDaoTest {

	static GenericXmlApplicationContext ctx;
	static AppointmentProfileDao dao;

	@BeforeClass
	public static void start() {
		ctx = new GenericXmlApplicationContext();
		ctx.load("classpath:calendar-context.xml");
		ctx.registerBeanDefinition("dataSource", BeanDefinitionBuilder.genericBeanDefinition(DriverManagerDataSource.class)
				.addPropertyValue("url", "jdbc:h2:mem:profiles;DB_CLOSE_DELAY=-1").addPropertyValue("username", "sa").getBeanDefinition());
		ctx.refresh();
		dao = ctx.getBean(AppointmentProfileDao.class);
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	@Test
	public void aProfileWithoutCapacityIsListedAndGivesNoDates() throws Exception {
		Branch branch = new Branch();
		branch.setName("Harbour");
		branch.setTimeZone("Europe/Stockholm");
		branch = ctx.getBean(BranchDao.class).create(branch);
		ResourceGroup group = new ResourceGroup();
		group.setName("Desks");
		group.setBranch(branch);
		group = ctx.getBean(ResourceGroupDao.class).create(group);
		Service service = new Service();
		service.setName("Loans");
		service.setPublicId("loans");
		service.setDuration(30);
		service = ctx.getBean(ServiceDao.class).create(service);
		AppointmentProfile profile = new AppointmentProfile();
		profile.setName("Weekdays");
		profile.setResourceGroup(group);
		profile.setServices(Arrays.asList(service));
		profile.setInterval(15);
		profile.setBookingPeriodDays(7);
		dao.create(profile);

		assertEquals(1, dao.getAll(new HashMap<String, List<String>>()).size());
		assertTrue(dao.getAvailableAppointmentDates(branch.getPublicId(), "loans", Minutes.minutes(30)).isEmpty());
	}
}
