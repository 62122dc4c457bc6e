/*
 * Pushes changes to an appointment already held in Orchestra, using the update call that matches
 * the configured version. The appointment must be set beforehand, and its branch is reloaded by id
 * first. No id is saved back, because this is an update.
 */
package com.raltarel.qp.calendar.sync.task;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.rest.client.AppointmentClient;
import com.raltarel.qp.calendar.util.SettingsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("syncAppointmentUpdateTask")
@Scope("request")
public class SyncAppointmentUpdateTask implements SyncTask {

	private static final Logger log = LoggerFactory.getLogger(SyncAppointmentUpdateTask.class);
	@Autowired BranchDao branchDao;
	@Autowired @Qualifier("appointmentServiceClient") AppointmentClient appointmentServiceClient;
    @Autowired SettingsUtil settingsUtil;

	/**
	 * Set through setAppointment before run. Because of request scope, each request has its own
	 * copy.
	 */
	private Appointment appointment;

    @Override
	public void run() {
		prepareAndExecuteUpdateTask();
	}
	
	private void prepareAndExecuteUpdateTask() {
		try {
			// Unlike the create task, this requires getBranch() to be non-null; only a null branch
			// id skips the reload.
			if(appointment.getBranch().getId() != null){
				appointment.setBranch(branchDao.findById(appointment.getBranch().getId()));
			}
			// Here "PRE_53" is the special value and anything else goes to the 5.3 update.
			if (settingsUtil.getOrchestraVersionSetting().equals("PRE_53")) {
				appointmentServiceClient.updateAppointment(appointment);
			} else {
				appointmentServiceClient.update53Appointment(appointment);
			}
		} catch (CalException e) {
			log.error(e.getMessage());
		}
	}

    @Override
    public void setAppointment(Appointment appointment ) {
        this.appointment = appointment;
    }
}
