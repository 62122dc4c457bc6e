/*
 * Prepares the application once Spring has built this bean. It first seeds the role rows, the
 * three bootstrap users and the 'calendar' settings, including the groups added for upgrades. It
 * then syncs branches and services, syncs appointments only on request, and starts the cache
 * warm-up. A failure while seeding stops startup with a CalException. A failure in any sync or the
 * warm-up is only logged, so the application still comes up.
 */
package com.raltarel.qp.calendar.startup;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.SettingDao;
import com.raltarel.qp.calendar.dao.UserDao;
import com.raltarel.qp.calendar.dao.security.SecurityDao;
import com.raltarel.qp.calendar.model.Setting;
import com.raltarel.qp.calendar.model.User;
import com.raltarel.qp.calendar.model.UserRole;
import com.raltarel.qp.calendar.sync.AppointmentSync;
import com.raltarel.qp.calendar.sync.BranchSync;
import com.raltarel.qp.calendar.sync.ServiceSync;
import com.raltarel.qp.calendar.util.PasswordUtil;
import com.raltarel.qp.calendar.util.SettingsUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.annotation.PostConstruct;

import org.h2.tools.Console;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Bootstrapping, seeds users and settings, syncs branches and services and warms up caches.
 *
 */
@Component
public class Bootstrap {
	
	private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);
	@Autowired BranchSync branchSync;
	@Autowired ServiceSync serviceSync;
	@Autowired AppointmentSync appointmentSync;
	@Autowired SettingDao settingDao;
	@Autowired SecurityDao securityDao;
	@Autowired UserDao userDao;
	
	@Autowired SettingsUtil settingsUtil;
	@Autowired PasswordUtil passwordUtil;
	@Autowired SettingsFactory settingsFactory;
	@Autowired CachePreFetcher cachePreFetcher;

	/**
	 * Seeding runs before any sync, so the settings row exists before anything that reads it runs.
	 */
	@PostConstruct
	public void init() throws CalException {
		
		seedInitData();
		
		// Only the exact string "true" enables the appointment sync; if the property is missing or
		// holds any other value, it is skipped.
		String syncStr = System.getProperty("sync.on.startup");

		// Branches are synced before services, and both before the cache warm-up, which reads
		// branches and each branch's services from the DAOs.
		try {
			branchSync.sync();
			serviceSync.sync();
			if ("true".equals(syncStr)) {
				appointmentSync.sync();
			}
			cachePreFetcher.prefetchCaches();
		} catch (Throwable t) {
			log.error("Some error occured during init of bootstrap class: {}. This may very well be due to Orchestra not being up and running yet.", t.getMessage());
		}

	}

	private void h2databaseConsole() {

		String[] h2args = {"-web", "-webPort", "11111"};
		try {
			(new Console()).runTool(h2args);
			log.info("Starting H2 database console on port {}", 11111);
		} catch (SQLException e) {
			log.error("Could not start H2 Console [{}]", e.getMessage());
		}
	}

	/**
	 * Creates and seeds init data required for bootstrapping.
	 *
	 * @throws CalException
	 */
	private void seedInitData() throws CalException {

		// Create user roles

		createUserRoles();

		// Create bootstrap users

		createBootstrapUser();

		// Existing settings are loaded, or defaults are created and stored. Each upgrade step then
		// adds its group only if it is missing, so running this on every start is harmless.
		Setting orchestraSettings = settingsFactory.createOrchestraSettings();
		settingsFactory.create54SettingsForUpgradeTo54(orchestraSettings);
		settingsFactory.createAuditSettingsForUpgradeTo60(orchestraSettings);
	}

	private void createUserRoles() throws CalException {
		// Only the 'superadmin' role is checked. If it exists, none of the six role rows are
		// created again, even if some of the others are missing.
		if (!securityDao.roleExists("superadmin")) {
			UserRole r = new UserRole();
			r.setRoleName("superadmin");
			r.setUsername("superadmin");
			r=securityDao.createUserRole(r);

			r = new UserRole();
			r.setRoleName("admin");
			r.setUsername("superadmin");
			r=securityDao.createUserRole(r);

			r = new UserRole();
			r.setRoleName("user");
			r.setUsername("superadmin");
			r=securityDao.createUserRole(r);

			r = new UserRole();
			r.setRoleName("admin");
			r.setUsername("admin");
			r=securityDao.createUserRole(r);

			r = new UserRole();
			r.setRoleName("user");
			r.setUsername("admin");
			r=securityDao.createUserRole(r);

			r = new UserRole();
			r.setRoleName("user");
			r.setUsername("client");
			r=securityDao.createUserRole(r);
		}
	}

	private void createBootstrapUser() throws CalException {
		// Each user is checked and created on its own, so a missing user is recreated without
		// touching the others.
		if (!userDao.userExists("superadmin")) {
			User u = new User();
			u.setFirstName("Super");
			u.setLastName("Administrator");
			u.setPassword(initialPassword("superadmin"));
			u.setUsername("superadmin");
			userDao.create(u);
		}

		if (!userDao.userExists("admin")) {
			User u = new User();
			u.setFirstName("Normal");
			u.setLastName("Administrator");
			u.setPassword(initialPassword("admin"));
			u.setUsername("admin");
			userDao.create(u);
		}

		if (!userDao.userExists("client")) {
			User u = new User();
			u.setFirstName("Client");
			u.setLastName("User");
			u.setPassword(initialPassword("client"));
			u.setUsername("client");
			userDao.create(u);
		}
	}

	/**
	 * The first password of the bootstrap users comes from the system property
	 * calendar.bootstrap.password; without it a random one is made and logged.
	 */
	private String initialPassword(String username) {
		// The same property value becomes the first password for every bootstrap user created
		// during this start.
		String password = System.getProperty("calendar.bootstrap.password");
		if (password == null || password.isEmpty()) {
			// A 96-bit non-negative random integer is written in base 32, which gives at most 20
			// characters (96/5 rounds up to 20), or fewer when the leading bits are zero.
			password = new BigInteger(96, new SecureRandom()).toString(32);
			log.warn("Created bootstrap user {} with initial password {}. Change it after first login.", username, password);
		}
		// Only the encrypted form is returned and stored on the User; the plain text appears only
		// in the warning log when it was generated.
		return passwordUtil.getPasswordService().encryptPassword(password);
	}


}
