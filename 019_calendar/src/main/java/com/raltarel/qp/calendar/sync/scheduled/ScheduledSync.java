/*
 * Every ten minutes, registers in Orchestra the local non-blocking appointments that the DAO
 * returns as lacking a QP id. Each appointment must pass isAppointmentEligibleForSync, which
 * checks blocking, status, services, branch and start time. It is then sent through the client
 * call that matches the configured Orchestra version, and the returned id is saved back on the
 * appointment. Per-appointment failures are logged and skipped.
 */
package com.raltarel.qp.calendar.sync.scheduled;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.client.AppointmentClient;
import com.raltarel.qp.calendar.rest.client.model.QP53Appointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointment;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.TimeUtil;

import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ScheduledSync {

	private static final Logger log = LoggerFactory.getLogger(ScheduledSync.class);

	@Autowired AppointmentDao appointmentDao;
	@Autowired SettingsUtil settingsUtil;
	@Autowired @Qualifier("appointmentServiceClient")AppointmentClient appointmentServiceClient;

	/**
	 * Fires at second 0 of minutes 0, 10, 20, … of every hour.
	 */
	@Scheduled(cron = "0 0/10 * * * *")
	public void sendAppointmentsToOrchestra() {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Start scheduled send unsynchronized appointments to Orchestra");
			}
			int cnt = 0;
			// A failure here is caught by the outer handler and aborts the run; failures inside
			// the loop do not.
			List<Appointment> appointmentList = appointmentDao.getNonBlockingAppointmentsWithoutQpId();

			if (log.isDebugEnabled()) {
				log.debug("Found {} unsynchronized appointments.", appointmentList.size());
			}
			for (Appointment appt : appointmentList) {
				// Catching every Exception keeps one bad appointment from stopping the rest; cnt
				// counts only successful registrations.
				try {
					if (isAppointmentEligibleForSync(appt)) {
						// Only the exact value "PRE_53" selects the old API; any other value uses
						// the 5.3 call.
						if (settingsUtil.getOrchestraVersionSetting().equals("PRE_53")) {
							QPAppointment qpAppointment = appointmentServiceClient.registerAppointment(appt);
							// Storing the returned id on the appointment and updating it links the
							// local record to its Orchestra copy.
							appt.setQpId(qpAppointment.getId());
							appointmentDao.update(appt);
						} else {
							QP53Appointment qpAppointment = appointmentServiceClient.register53Appointment(appt);
							appt.setQpId(qpAppointment.getId());
							appointmentDao.update(appt);
						}
						cnt++;
					}
				} catch (Exception e) {
					log.error("Something went wrong when performing scheduled sync of appointment '"
							+ appt.getId() + "': " + e.getMessage());

				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Finished syncing appointments, {} appointments successfully registered with Orchestra.",cnt);
			}
		} catch (CalException e) {
			if (log.isErrorEnabled()) {
				log.error("Something went wrong when performing scheduled sync of appointments: " + e.getMessage());
			}
		}

	}

	/**
	 * Verifies if the appointment is eligible for synchronization with Orchestra
	 */
	private boolean isAppointmentEligibleForSync(Appointment appt) {
		// The && chain stops at the first failed check, so later checks, including their debug
		// logging, run only when earlier ones pass.
		return !appt.getBlocking() &&
				isAppointmentStatusValidForSync(appt) &&
				areServicesValidForSync(appt) &&
				isBranchValidForSync(appt) &&
				isAppointmentInTheFuture(appt);
	}

	/**
	 * Only appointments with a status above 10 are synced to Orchestra.
	 */
	private boolean isAppointmentStatusValidForSync(Appointment appt) {
		// A null status fails, and 10 itself is excluded: 10 fails and 11 passes.
		return appt.getStatus() != null && appt.getStatus() > 10;
	}

	/**
	 * An appointment must have a branch with Orchestra Branch (QP) ID set
	 */
	private boolean isBranchValidForSync(Appointment appt) {
		return appt.getBranch() != null && appt.getBranch().getQpId() != null;
	}

	/**
	 * An appointment must have at least one service, and every service must have its Orchestra Service (QP) ID set
	 */
	private boolean areServicesValidForSync(Appointment appt) {
		// Null and empty service lists are both rejected.
		if (appt.getServices() == null || appt.getServices().size() == 0) {
			if (log.isDebugEnabled()) {
				log.debug("Cannot sync appointment {}-{} over to Orchestra, appointment must have at least one service",
						appt.getStart(), appt.getEnd());
			}
			return false;
		}
		for (Service s : appt.getServices()) {
			if (s.getQpId() == null) {
				if (log.isDebugEnabled()) {
					log.debug("Cannot sync appointment {}-{} over to Orchestra, one ore more of the services (" + s.getName() + ") has no qpId.", appt.getStart(), appt.getEnd());
				}
				return false;
			}
		}
		return true;
	}

	private boolean isAppointmentInTheFuture(Appointment appt) {
		// This is a string comparison, so it is correct only if start uses the same sortable
		// format as the GMT string. A start equal to now fails because the test is strictly
		// greater.
		return appt.getStart().compareTo(TimeUtil.formatDatetimeInOtherZoneAsString(DateTime.now(), TimeZone.getTimeZone("GMT"))) > 0;
	}

	/**
	 * These setters let the collaborators be supplied without autowiring.
	 */
	public void setAppointmentDao(AppointmentDao appointmentDao) {
		this.appointmentDao = appointmentDao;
	}

	public void setSettingsUtil(SettingsUtil settingsUtil) { this.settingsUtil = settingsUtil; }

	public void setAppointmentServiceClient(AppointmentClient appointmentServiceClient) { this.appointmentServiceClient = appointmentServiceClient; }
}
