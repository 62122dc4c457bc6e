/*
 * Sets up a Spring context from calendar-context.xml backed by an in-memory H2 database, stores
 * two reservations and backdates one of them. It then runs the reservation cleaner once and
 * expects only one appointment to remain. The context is closed in a finally block, so its beans
 * and connections are released even when the assertion fails.
 */
package com.raltarel.qp.calendar.sync.scheduled;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.model.Appointment;

import java.util.Date;

import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class ReservationCleanerServiceTest {

	/** With the seeded expiry of 600 s, a reservation made an hour ago goes and one made now stays. */
	@Test
	public void removesOnlyExpiredReservations() throws Exception {
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		ctx.load("classpath:calendar-context.xml");
		// The dataSource bean is added by hand after load and before refresh, so beans that need a
		// data source are created with this H2 one; DB_CLOSE_DELAY=-1 keeps the in-memory database
		// alive between connections.
		ctx.registerBeanDefinition("dataSource", BeanDefinitionBuilder.genericBeanDefinition(DriverManagerDataSource.class)
				.addPropertyValue("url", "jdbc:h2:mem:reservations;DB_CLOSE_DELAY=-1").addPropertyValue("username", "sa").getBeanDefinition());
		ctx.refresh();
		try {
			AppointmentDao dao = ctx.getBean(AppointmentDao.class);
			Appointment old = dao.create(reservation());
			// 3600000 ms is one hour, six times the 600 s expiry. The stamp is set after create
			// and written back with update, so the stored row carries the older time.
			old.setCreated(new Date(System.currentTimeMillis() - 3600000L));
			dao.update(old);
			dao.create(reservation());

			ctx.getBean(ReservationCleanerService.class).clean();

			assertEquals(1, dao.getAll().size());
		} finally {
			ctx.close();
		}
	}

	/**
	 * Each call returns a new unsaved appointment with the same title, slot and status 10, so the
	 * two stored rows differ only in their creation time.
	 */
	private static Appointment reservation() {
		Appointment a = new Appointment();
		a.setTitle("reserved");
		a.setStart("2030-01-07T09:00:00.000+0000");
		a.setEnd("2030-01-07T09:30:00.000+0000");
		a.setStatus(10);
		return a;
	}
}
