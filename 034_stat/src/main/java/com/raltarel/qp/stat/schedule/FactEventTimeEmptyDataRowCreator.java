/*
 * Computes the next day's date key as an integer in yyyyMMdd form and asks three repositories to
 * insert placeholder rows for all agents, devices and device controllers on that day. The work
 * runs once at bean start-up through @PostConstruct, and it runs again each time a scheduler calls
 * run. Each table is handled separately: if one repository call fails, the failure is logged with
 * a row count of 0 and the next table is still processed.
 */
package com.raltarel.qp.stat.schedule;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.stat.monitoring.agent.repository.FactAgentTimeRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.FactDeviceControllerTimeRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.FactDeviceTimeRepository;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cron like worker class that adds empty entries for the next day to the following database tables:
 * <ul>
 * <li>psf_agent_time</li>
 * <li>psf_device_time</li>
 * <li>psf_dc_times</li>
 * </ul>
 */
@Component
public class FactEventTimeEmptyDataRowCreator implements Runnable {

	private TimeUtilV2 timeUtil = new TimeUtilV2();
	/**
	 * Gives eight digits: a four-digit year, then a two-digit month and a two-digit day. The
	 * result stays well below the int limit, so Integer.parseInt cannot overflow.
	 */
	private String DATE_KEY_FORMAT = "yyyyMMdd";
	private DateTimeFormatter dateKeyFormatter = DateTimeFormat.forPattern(DATE_KEY_FORMAT);
	private static final Logger log = LoggerFactory.getLogger(FactEventTimeEmptyDataRowCreator.class);

	@Autowired
	FactAgentTimeRepository factAgentTimeRepository;
	@Autowired
	FactDeviceTimeRepository factDeviceTimeRepository;
	@Autowired
	FactDeviceControllerTimeRepository factDeviceControllerTimeRepository;

	/**
	 * As well as running on schedule, the method runs once after injection, so rows for the next
	 * day also exist right after start-up.
	 */
	@PostConstruct
	@Override
	public void run() {
		// The key is computed once, so all three tables get the same day even if the run crosses
		// midnight.
		int dateKey = getNextDateKey();
		generateEmptyAgentTimeEntries(dateKey);
		generateEmptyDeviceTimeEntries(dateKey);
		generateEmptyDeviceControllerTimeEntries(dateKey);
	}

	private void generateEmptyAgentTimeEntries(int dateKey) {
		// The value stays 0 when the repository call throws, so the closing log line reports 0
		// rows.
		int updateCount = 0;

		log.info("Starting to generate empty psf_agent_time entries in database.");
		try {
			log.debug("Generating psf_agent_time entries for {}.", dateKey);
			updateCount = factAgentTimeRepository.addDummyAgentTimeEntriesForAllAgents(dateKey);
		} catch (Exception e) {
			// With debug enabled, the full exception is logged at debug level; otherwise only its
			// message is logged, at error level.
			if (log.isDebugEnabled()) {
				log.debug("Unable to generate empty psf_agent_time entries in database.", e);
			} else {
				log.error("Unable to generate empty psf_agent_time entries in database, exception: {}", e.getMessage());
			}
		}

		log.info("Done generating empty psf_agent_time entries in database, {} rows created.", updateCount);
	}

	private void generateEmptyDeviceTimeEntries(int dateKey) {
		int updateCount = 0;
		
		log.info("Starting to generate empty psf_device_time entries in database.");
		try {
			log.debug("Generating psf_device_time entries for {}.", dateKey);
			updateCount = factDeviceTimeRepository.addDummyDeviceTimeEntriesForAllDevices(dateKey);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to generate empty psf_device_time entries in database.", e);
			} else {
				log.error("Unable to generate empty psf_device_time entries in database, exception: {}", e.getMessage());
			}
		}

		log.info("Done generating empty psf_device_time entries in database, {} rows created.", updateCount);
	}

	private void generateEmptyDeviceControllerTimeEntries(int dateKey) {
		int updateCount = 0;
		String tableName = "psf_dc_times";
		log.info("Starting to generate empty {} entries in database.", tableName);
		try {
			log.debug("Generating {} entries for {}.", tableName, dateKey);
			// The method name matches the device repository's method, but the call goes to the
			// device controller repository.
			updateCount = factDeviceControllerTimeRepository.addDummyDeviceTimeEntriesForAllDevices(dateKey);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to generate empty psf_dc_times entries in database.", e);
			} else {
				log.error("Unable to generate empty {} entries in database, exception: {}", tableName, e.getMessage());
			}
		}

		log.info("Done generating empty {} entries in database, {} rows created.", tableName, updateCount);
	}

	private int getNextDateKey() {
        // Uses the server time from TimeUtilV2, not the JVM clock, and adds one calendar day.
        DateTime time = timeUtil.getServerTimeAsDateTime().plusDays(1);
        String dateKeyString = time.toString(dateKeyFormatter);
		return Integer.parseInt(dateKeyString);
	}
}
