/*
 * Builds the back end's context over an in-memory H2 data source, with a bootstrap password in a
 * system property, so Bootstrap seeds the database during refresh. The first case checks three
 * users, the superadmin role, the calendar setting, and that admin's stored password matches the
 * property. The second case runs init again and expects still three users and six role memberships
 * in total.
 */
package com.raltarel.qp.calendar.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.calendar.dao.SettingDao;
import com.raltarel.qp.calendar.dao.UserDao;
import com.raltarel.qp.calendar.dao.security.SecurityDao;
import com.raltarel.qp.calendar.util.PasswordUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The back end's Spring context (calendar-context.xml) on an in-memory H2 database in place of the
 * server's data source; central is not running, so Bootstrap only seeds.
 */
public class BootstrapTest {

	static GenericXmlApplicationContext ctx;

	@BeforeClass
	public static void start() {
		// Set before refresh so seeding sees it, and cleared after close so later test classes in
		// the same JVM do not.
		System.setProperty("calendar.bootstrap.password", "first-password");
		ctx = new GenericXmlApplicationContext();
		ctx.load("classpath:calendar-context.xml");
		ctx.registerBeanDefinition("dataSource", BeanDefinitionBuilder.genericBeanDefinition(DriverManagerDataSource.class)
				.addPropertyValue("url", "jdbc:h2:mem:bootstrap;DB_CLOSE_DELAY=-1").addPropertyValue("username", "sa").getBeanDefinition());
		ctx.refresh();
	}

	@AfterClass
	public static void stop() {
		ctx.close();
		System.clearProperty("calendar.bootstrap.password");
	}

	@Test
	public void seedsUsersRolesAndCalendarSetting() throws Exception {
		UserDao users = ctx.getBean(UserDao.class);
		assertTrue(users.userExists("superadmin") && users.userExists("admin") && users.userExists("client"));
		assertTrue(ctx.getBean(SecurityDao.class).roleExists("superadmin"));
		assertNotNull(ctx.getBean(SettingDao.class).findByGroup("calendar"));
		// The plain text from the property must match the password stored for admin.
		assertTrue(ctx.getBean(PasswordUtil.class).getPasswordService().passwordsMatch("first-password", users.findByUsername("admin").getPassword()));
	}

	@Test
	public void seedingAgainAddsNothing() throws Exception {
		// init runs again on the already seeded database; the counts below must equal what the
		// first seeding left.
		ctx.getBean(Bootstrap.class).init();
		assertEquals(3, ctx.getBean(UserDao.class).getAll().size());
		// Users per role, summed over user, admin and superadmin; memberships added by a second
		// seeding would push the sum above 6.
		assertEquals(6, ctx.getBean(SecurityDao.class).getUsersHavingRole("user", null).size()
				+ ctx.getBean(SecurityDao.class).getUsersHavingRole("admin", null).size()
				+ ctx.getBean(SecurityDao.class).getUsersHavingRole("superadmin", null).size());
	}
}
