/*
 * Copies the services offered by the appointment client into the local service table so that local
 * records follow the remote ones. sync() first gathers every branch's services into one
 * de-duplicated set. It then matches each service to a local row, first by QP id and then by name,
 * and either creates the row or updates it through ServiceDao. Durations arrive in seconds and are
 * stored as whole minutes by roundServiceDurationUp.
 */
package com.raltarel.qp.calendar.sync;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.ServiceDao;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.client.AppointmentClient;
import com.raltarel.qp.calendar.rest.client.model.QPAppointmentService;
import com.raltarel.qp.calendar.rest.client.model.QPTinyBranch;
import com.raltarel.qp.calendar.util.SettingsUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ServiceSync {

	@Autowired
	ServiceDao serviceDao;
	@Autowired
	SettingsUtil settingsUtil;
	@Autowired
	@Qualifier("appointmentServiceClient") AppointmentClient appointmentServiceClient;
	
	public void sync() throws CalException {
		// Check and initialize client
		if(!appointmentServiceClient.isInitialized()) {
			// The client must be initialized before getBranches or getServicesForBranch is called.
			appointmentServiceClient.init();
		}
		try {
			// The set drops services that several branches share, so each one is written once;
			// this relies on QPAppointmentService equality.
			Set<QPAppointmentService> uniqueServices = new HashSet<QPAppointmentService>();
			List<QPTinyBranch> branches = appointmentServiceClient.getBranches();
			for (QPTinyBranch tb : branches) {
				List<QPAppointmentService> services = appointmentServiceClient.getServicesForBranch(tb.getId());
				for (QPAppointmentService ts : services) {
					if(!uniqueServices.contains(ts))
						uniqueServices.add(ts);
				}
			}
			for(QPAppointmentService ts : uniqueServices) {
				try {
					Service service = serviceDao.findByQpId(ts.getId());
					// Without a QP id match, the service is matched by name, which may attach the
					// QP id to an existing row.
					if (service == null) {
						createOrUpdateServiceByName(ts);
					} else if( isServiceSynchronizationEnabled() ) {
						service.setName(ts.getName());
						service.setDuration(roundServiceDurationUp(ts));
						serviceDao.update(service);
					}
				} catch (CalException e) {
					// E141 from the lookup or update also sends the service down the name-based
					// path; other codes are swallowed for this service only, so the loop
					// continues.
					if(e.getCalExceptionCode() == CalExceptionCode.E141) {
						createOrUpdateServiceByName(ts);
					}
				}
			}
		} catch (CalException e) {
			// A failure while fetching branches or services ends the whole run, with only a
			// printed stack trace.
			e.printStackTrace();
		}
	}

	private boolean isServiceSynchronizationEnabled() {
		return !settingsUtil.isServiceSynchronizationDisabled();
	}
	
	/**
	 * Converts the service duration from seconds to whole minutes, rounding up.
	 * @param ts The QP Appointment Service.
	 * @return The duration in minutes; 1 when the duration is zero.
	 */
	int roundServiceDurationUp(QPAppointmentService ts) {
		// Example: 90 s gives 1.5 and becomes 2 min, 120 s gives exactly 2, and 0 s gives 1, so
		// the result is never 0.
		return ts.getDuration() != 0 ? (int) Math.ceil(ts.getDuration() / 60f) : 1;
	}

	/**
	 * A name match reuses that row. Otherwise a new row is created. Either way the service ends up
	 * active, public and with no extra customer time.
	 */
	private void createOrUpdateServiceByName(QPAppointmentService ts) throws CalException {
		Service dbService = serviceDao.findByName(ts.getName());
		if (dbService == null) {
			Service service = new Service();
			service.setQpId(ts.getId());
			service.setName(ts.getName());
			service.setDuration(roundServiceDurationUp(ts));
			service.setAdditionalCustomerDuration(0);
			service.setActive( true );
			service.setPublicEnabled( true );
			serviceDao.create(service);
		} else {
			dbService.setQpId(ts.getId());
			dbService.setDuration(roundServiceDurationUp(ts));
			dbService.setAdditionalCustomerDuration( 0 );
			dbService.setActive( true );
			dbService.setPublicEnabled( true );
			serviceDao.update(dbService);
		}
	}
}
