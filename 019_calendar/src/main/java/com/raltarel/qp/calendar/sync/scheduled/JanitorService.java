/*
 * Deletes appointments that AppointmentDao considers eligible for removal, once an hour on
 * weekdays.
 */
package com.raltarel.qp.calendar.sync.scheduled;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.AppointmentDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class JanitorService {

	@Autowired
	AppointmentDao appointmentDao;

	private static final Logger log = LoggerFactory.getLogger(JanitorService.class);

	/**
	 * Spring six-field cron: second 0 of minute 5 of every hour, Monday through Friday.
	 */
	@Scheduled(cron = "0 5 * * * MON-FRI")
	public void clean() {
		try {
			appointmentDao.deleteAppointmentsEligibleForRemoval();
		} catch (CalException e) {
			// Only the message is logged and nothing is rethrown; the next hourly run tries again.
			log.error("An error occured doing scheduled cleanup of old appointments: {}", e.getMessage());
		}
	}
}
