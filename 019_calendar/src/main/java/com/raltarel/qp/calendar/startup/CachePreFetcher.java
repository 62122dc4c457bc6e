/*
 * Fills the calendar caches by issuing the same DAO reads that later requests would make and
 * discarding the results. If the setting is enabled, the blocking-appointment cache is warmed
 * first, one UTC day at a time per branch across that branch's longest booking window. The
 * available-dates cache is warmed next for each service of each branch. Both passes use the branch
 * list from BranchDao, and a CalException from either stops the rest of the warm-up.
 */
package com.raltarel.qp.calendar.startup;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.AppointmentProfileDao;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.dao.ServiceDao;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.util.CacheUtil;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.TimeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Pre-fetches data into the calendar internal caches.
 *
 *
 */

@Component
public class CachePreFetcher {

	private static final Logger log = LoggerFactory.getLogger(CachePreFetcher.class);
	@Autowired BranchDao branchDao;
	@Autowired AppointmentProfileDao appointmentProfileDao;
	@Autowired AppointmentDao appointmentDao;
	@Autowired ServiceDao serviceDao;

	@Autowired SettingsUtil settingsUtil;

	/**
	 * With Spring async support enabled, a caller such as Bootstrap.init does not wait for this to
	 * finish. Only CalException is caught here; other runtime exceptions still propagate.
	 */
	@Async
	public void prefetchCaches() throws CalException {
		try {
			// When prefetching is disabled in the settings, nothing is read and nothing is logged.
			if (settingsUtil.isPreFetchingCachedDataEnabled()){
				log.info("Warming up calendar caches."); // Using info on purpose
				warmUpBlockingAppointmentCache();
				warmUpPublicBookingDateSlotsCache();
				log.info("Done with calendar cache warm-up."); // Using info on purpose
			}
		} catch (CalException cale) {
			// The full stack trace is logged only at debug level; otherwise a single warning with
			// the message is logged.
			if (log.isDebugEnabled()) {
				// Use debug level if we want to give you the full stack trace.
				log.debug("An exception occurred when pre-fetching data to calendar internal caches: ", cale);
			} else {
				// Use warn level otherwise - quick stats about the exception.
				log.warn("An exception occurred when pre-fetching data to calendar internal caches: {}", cale.getMessage());
			}
		}
	}

	/**
	 * Warms up the available appointment dates cache for every service of every branch.
	 * @throws CalException
	 */
	private void warmUpPublicBookingDateSlotsCache() throws CalException {
		log.debug("Starting cache warm up for appointments.");
		List<Branch> branches = branchDao.getAll();
		if (branches != null) {
			for (Branch branch : branches) {
				// Branches without a public id are skipped, because both DAO calls below are keyed
				// by public id.
				if (branch != null && branch.getPublicId() != null) {
					log.debug("Warming up appointment cache for branch {} with id {}", branch.getName(), branch.getId());
					// An empty filter map is passed so every service of the branch is warmed.
					List<Service> services = serviceDao.getServicesForBranch(branch.getPublicId(), new HashMap<>());
					if (services != null) {
						for (Service service : services) {
							// The returned dates are discarded; the call is made only so the DAO
							// fills its cache for this branch and service pair, with a one-minute
							// argument.
							appointmentProfileDao.getAvailableAppointmentDates(branch.getPublicId(), service.getPublicId(), Minutes.minutes(1));
						}
					}
				}
			}
		}
		log.debug("Done with cache warm up for appointments.");
	}

	/**
	 * Warms up the blocking appointments cache, one day at a time, for each branch within its maximum booking period.
	 * @throws CalException
	 */
	private void warmUpBlockingAppointmentCache() throws CalException{
		log.debug("Starting cache warm up for blocking appointments.");
		TimeZone utcTZ = TimeZone.getTimeZone("UTC");

		List<Branch> branches = branchDao.getAll();
		if (branches != null) {
			for (Branch branch : branches) {
				if (branch != null) {
					// A branch with no public id or no appointment profiles yields 0 and is
					// skipped.
					int maxDays = getMaximumBookingPeriodForBranch(branch);
					if (maxDays > 0) {
						log.debug("Warming up blocking appointments cache for branch {} with id {}", branch.getName(), branch.getId());
						// Grab the date and time
						DateTime now = TimeUtil.getCurrentTimeAsDateTime(utcTZ.getID());

						// The bound is inclusive, so maxDays + 1 days are warmed; for example,
						// maxDays 30 covers today and the next 30 days.
						for (int i=0; i<=maxDays; i++) {
							String startOfDayUTC = TimeUtil.getStartOfDayInUTCTimeForDateInTimeZone(now);
							// The day's window runs from this day's start to the next day's start,
							// so consecutive days share a boundary and leave no gap.
							String endOfDayUTC = TimeUtil.getStartOfDayInUTCTimeForDateInTimeZone(now.plusDays(1));
							// The key is built from the branch id and the day start, so each
							// branch and day pair gets its own cache entry.
							String cacheKey = CacheUtil.getBlockingAppointmentCacheKey(branch.getId(), startOfDayUTC);
							appointmentDao.getBlockingAppointments(startOfDayUTC, endOfDayUTC, branch.getId(), cacheKey);
							now=now.plusDays(1);
						}
					}
				}
			}
		}
		log.debug("Done with blocking appointments cache warm up.");
	}


	/**
	 * Returns the maximum booking period of days forward for a given branch.
	 * @throws CalException
	 */
	private int getMaximumBookingPeriodForBranch(Branch branch) throws CalException {
		// The result is the largest bookingPeriodDays + bookingOffsetDays over the branch's
		// profiles; for example, profiles (30, 2) and (60, null) give max(32, 60) = 60.
		int maxDays = 0;
		if (branch.getPublicId() != null) {
			List<AppointmentProfile> profiles = appointmentProfileDao.getAppointmentProfilesForBranch(branch.getPublicId());
			for (AppointmentProfile profile : profiles) {
				if (getInt(profile.getBookingPeriodDays()) + getInt(profile.getBookingOffsetDays()) > maxDays) {
					maxDays = getInt(profile.getBookingPeriodDays()) + getInt(profile.getBookingOffsetDays());
				}
			}
		}
		return maxDays;
	}

	/**
	 * A missing period or offset counts as 0, so a profile with both unset adds nothing to the
	 * maximum.
	 */
	private int getInt(Integer value) {
		if (value != null) {
			return value.intValue();
		}
		return 0;
	}

}
