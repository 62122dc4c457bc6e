/*
 * Loads calendar-context.xml into a Spring context and registers an H2 DriverManagerDataSource as
 * dataSource before refreshing it. The branch DAO is then taken from that context. A created
 * branch must get a public id and be found by it, while an unknown public id must raise
 * CalException with code E410.
 */
package com.raltarel.qp.calendar.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.model.Branch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** The branch DAO as the back end wires it (XML transaction advice, calendarPU) on an in-memory H2 database. */
public class BranchJpaDaoTest {

	static GenericXmlApplicationContext ctx;
	static BranchDao dao;

	@BeforeClass
	public static void start() {
		ctx = new GenericXmlApplicationContext();
		ctx.load("classpath:calendar-context.xml");
		// The bean is registered before refresh so it takes part in wiring. DB_CLOSE_DELAY=-1
		// keeps the in-memory database alive between connections until the JVM ends.
		ctx.registerBeanDefinition("dataSource", BeanDefinitionBuilder.genericBeanDefinition(DriverManagerDataSource.class)
				.addPropertyValue("url", "jdbc:h2:mem:branches;DB_CLOSE_DELAY=-1").addPropertyValue("username", "sa").getBeanDefinition());
		ctx.refresh();
		dao = ctx.getBean(BranchDao.class);
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	@Test
	public void createdBranchIsFoundByItsPublicId() throws Exception {
		Branch b = new Branch();
		b.setName("Harbour");
		b.setTimeZone("Europe/Stockholm");
		b = dao.create(b);
		assertNotNull(b.getPublicId());
		assertEquals("Harbour", dao.findByPublicId(b.getPublicId()).getName());
	}

	@Test
	public void unknownPublicIdIsBranchNotFound() {
		try {
			dao.findByPublicId("no-such-branch");
			// Reached only if findByPublicId returned instead of throwing.
			fail();
		} catch (CalException e) {
			assertEquals(CalExceptionCode.E410, e.getCalExceptionCode());
		}
	}
}
