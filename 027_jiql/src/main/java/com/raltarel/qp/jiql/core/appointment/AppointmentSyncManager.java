/*
 * Appointment synchronisation contract: pulling appointments from central, pruning old ones,
 * starting the cron-driven sync and delete jobs, syncing one branch on demand and reporting
 * changed statuses back to central.
 */
package com.raltarel.qp.jiql.core.appointment;

import com.raltarel.qp.api.handlers.CommonManager;
import com.raltarel.qp.exception.QException;

public interface AppointmentSyncManager extends CommonManager {
    public void fetchAppointments() throws QException;

    public void deleteAppointments() throws QException;

    public void startSyncTask(String cronString);

    public void startDeleteTask(String cronString);

    public void syncAppointmentForBranch(Integer branchId);

    public void updateAppointmentsStatusAtCentral(Integer branchId, String agentUpdateTime) throws QException;
}
