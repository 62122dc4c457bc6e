/*
 * Registers a single appointment in Orchestra and saves the returned QP id on it. The caller must
 * pass the appointment in through setAppointment before run. If the appointment names a branch,
 * that branch is reloaded and must carry a QP id, or the task stops quietly. The version setting
 * chooses between the 5.3 and older registration calls.
 */
package com.raltarel.qp.calendar.sync.task;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.rest.client.AppointmentClient;
import com.raltarel.qp.calendar.rest.client.model.QP53Appointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointment;
import com.raltarel.qp.calendar.util.SettingsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Request scope gives each HTTP request its own instance, so the appointment field is not shared
 * across requests.
 */
@Component("syncAppointmentCreateTask")
@Scope("request")
public class SyncAppointmentCreateTask implements SyncTask {

	private static final Logger log = LoggerFactory.getLogger(SyncAppointmentCreateTask.class);
	
	@Autowired BranchDao branchDao;
	@Autowired @Qualifier("appointmentServiceClient") AppointmentClient appointmentServiceClient;
	@Autowired AppointmentDao appointmentDao;
    @Autowired SettingsUtil settingsUtil;

    /**
     * Must be set before run; run dereferences it directly.
     */
    private Appointment appointment;

    @Override
    public void setAppointment(Appointment appointment ) {
        this.appointment = appointment;
    }

    @Override
	public void run() {
		prepareAndExecuteCreateTask();
	}

	private void prepareAndExecuteCreateTask() {
		try {
			// If no branch id is present, the check is skipped and the appointment is registered
			// with whatever branch it carries.
			if (this.appointment.getBranch() != null && this.appointment.getBranch().getId() != null) {
                Branch branch = branchDao.findById( this.appointment.getBranch().getId() );
				if (branch.getQpId() == null) {
					log.debug("Could not sync appointment '{}' to Orchestra, the Branch '{}' has no Raltarel Platform (QP) ID set.", this.appointment.getTitle(), branch.getName());
					// The appointment stays without a QP id and nothing is reported to the caller.
					return;
				}
                // The reloaded branch replaces the one supplied, so the client receives the stored
                // branch with its QP id.
                this.appointment.setBranch(branch);
            }
            // Only the exact value "POST_53" selects the 5.3 call; any other value registers
            // through the older API.
            if (settingsUtil.getOrchestraVersionSetting().equals("POST_53")) {
                QP53Appointment qpAppointment = appointmentServiceClient.register53Appointment(this.appointment);
                this.appointment.setQpId(qpAppointment.getId());
				appointmentDao.update(this.appointment);
            } else {
                QPAppointment qpAppointment = appointmentServiceClient.registerAppointment(this.appointment);
                this.appointment.setQpId(qpAppointment.getId());
				appointmentDao.update(this.appointment);
            }
        } catch (CalException e) {
			// Client and DAO errors are logged only; the caller is not told that the sync failed.
			log.error(e.getMessage());
		}
	}
}
