/*
 * Keeps the local appointment store in step with central. Scheduled jobs call fetchAppointments(),
 * which sends GET_APPOINTMENTS_BRANCH for each branch with that branch's last update time and
 * writes back what returns. They also call deleteAppointments(), which prunes old appointments and
 * unlinked customers; startSyncTask and startDeleteTask pass cron expressions to the two task
 * beans. APPOINTMENT events apply single create, update and delete changes under the shared
 * configuration lock. updateAppointmentsStatusAtCentral sends central the statuses changed locally
 * after a given time.
 */
package com.raltarel.qp.jiql.core.appointment;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BasicAppointment;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cm.ConfigurationManagerBean;
import com.raltarel.qp.jiql.core.domain.app.AppointmentCustomerManager;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManager;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;
import org.springframework.scheduling.support.CronTrigger;

public class AppointmentSyncManagerBean implements AppointmentSyncManager {

    private static final Logger log = LoggerFactory.getLogger(AppointmentSyncManagerBean.class);
    /**
     * Built here rather than injected, and used only to read the branch-local current time.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private ConnectionManager connectionManager;
    private BranchManager branchManager;
    private AppointmentManager appointmentManager;
    private AppointmentCustomerManager appointmentCustomerManager;
    /**
     * These two fields receive the CronTrigger built by startSyncTask and startDeleteTask
     * respectively.
     */
    private AppointmentScheduleTask appointmentScheduleSyncTask;
    private AppointmentScheduleTask appointmentScheduleDeleteTask;

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void setAppointmentManager(AppointmentManager appointmentManager) {
        this.appointmentManager = appointmentManager;
    }

    public void setAppointmentCustomerManager(AppointmentCustomerManager appointmentCustomerManager) {
        this.appointmentCustomerManager = appointmentCustomerManager;
    }

    public void setAppointmentScheduleSyncTask(AppointmentScheduleTask appointmentScheduleSyncTask) {
        this.appointmentScheduleSyncTask = appointmentScheduleSyncTask;
    }

    public void setAppointmentScheduleDeleteTask(AppointmentScheduleTask appointmentScheduleDeleteTask) {
        this.appointmentScheduleDeleteTask = appointmentScheduleDeleteTask;
    }

    @Override
    public Result handleCommand(Command command) throws QException {
        // Commands are not handled: every command gets a null result.
        return null;
    }

    @Override
    public void handleEvent(Event event) throws QException {
        log.debug("Received Event [{}]", event);
        // Only APPOINTMENT events are acted on; any other type is logged at debug level and
        // dropped.
        switch (event.getEventType()) {
            case APPOINTMENT:
                handleAppointmentEvent(event);
                break;
            default:
                log.debug("We Don't Serve Their Kind Here! Your [{}] event has to wait outside", event.getEventName());
                break;
        }
    }

    private void handleAppointmentEvent(Event event) throws QException {
        // Holding the shared configuration lock keeps these single-appointment changes from
        // interleaving with other code that synchronises on the same object.
        synchronized (ConfigurationManagerBean.CONFIGURATION_SEMAPHORE) {
            log.debug("AppointmentSyncManager received an APPOINTMENT event.");

            // Event names other than the three below match no case and are ignored without a log
            // line.
            switch (event.getEventName()) {
                case "DELETE_APPOINTMENT": {
                    BasicAppointment appointmentToDelete = JsonUtil.convert(event.getParameter("appointment"), BasicAppointment.class);
                    deleteAppointment(new Appointment(appointmentToDelete));
                    break;
                }
                case "CREATE_APPOINTMENT": {
                    BasicAppointment basicAppointment = JsonUtil.convert(event.getParameter("appointment"), BasicAppointment.class);
                    createAppointment(new Appointment(basicAppointment));
                    break;
                }
                case "UPDATE_APPOINTMENT":
                    updateAppointment(event);
                    break;
            }
        }
    }

    private void updateAppointment(Event event) throws QException {
        BasicAppointment basicAppointment =  JsonUtil.convert(event.getParameter("appointment"), BasicAppointment.class);
        Appointment appointment = new Appointment(basicAppointment);
        // This uses the same updateAppointment call, keyed by appointment id, that the periodic
        // sync uses for each fetched appointment.
        appointmentManager.updateAppointment(basicAppointment.getId(), appointment);
        if (log.isDebugEnabled()) {
            log.debug("Updated Appointment with id '{}'.", basicAppointment.getId());
        }
    }

    /**
     * Both caches are cleared of all entries. By Spring's default the eviction happens after the
     * method returns normally, so later reads see the freshly synced data.
     */
    @Override
    @Caching(
            evict = {
                    @CacheEvict(value = "serviceDaoMethodCache", allEntries = true),
                    @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)
            }
    )
    public void fetchAppointments() throws QException {
        long start = System.currentTimeMillis();
        List<Branch> allBranches = branchManager.findAllBranches();

        // With no branches, no command is sent to central.
        if (allBranches.size() == 0) {
            log.debug("No branches defined for qAgent - do not send request to retrieve appointments.");
            return;
        }

        if (allBranches != null) {
            for (Branch branch : allBranches) {
                // Each branch has its own try, so a failure for one branch is logged and the
                // remaining branches are still fetched.
                try {
                    fetchAppointmentForBranch(branch);
                } catch (Exception e) {
                    log.error("Failed to fetch appointments for branch " + branch.getName(), QException.getQPStackTrace(e));

                }
            }
        }

        if (log.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            // Integer division truncates, so 2999 ms logs as 2 secs.
            long timeInSecs = (end - start) / 1000;
            log.debug("Appointment sync completed in {} secs.", timeInSecs);
        }
    }

    @Override
    public void syncAppointmentForBranch(Integer branchId) {
        try {
            Branch branch = branchManager.getBranch(branchId);
            fetchAppointmentForBranch(branch);
        } catch (QException e) {
            log.error("Failed to fetch appointments for branch: " + branchId, QException.getQPStackTrace(e));
        }
    }

    private void fetchAppointmentForBranch(Branch branch) throws QException {
        log.debug("Sending CMD_GET_APPOINTMENTS_BRANCH cmd to central for branch {}", branch.getName());
        // The first ten characters of the current time in the branch's own time zone form the day
        // passed to findLastUpdateTime, so the lookup follows the branch's local date rather than
        // the server's.
        String currentDay = timeUtilV2.getCurrentTimeAsString(branch.getTimeZone().getID()).substring(0, 10);
        String lastUpdateTime = appointmentManager.findLastUpdateTime(branch.getId(), currentDay);

        // With no recorded update the parameter becomes a single space, so the command never
        // carries a null lastUpdateTime.
        if (lastUpdateTime == null) {
            lastUpdateTime = " ";
        }

        QPResult qpResult = sendGetAppointmentsBranchCommand(branch, lastUpdateTime);

        List<BasicAppointment> appointments = getAppointments(qpResult);
        log.debug("{} appointments retrieved.", appointments.size());

        addAppointments(appointments);
    }

    /**
     * Turns the JSON result payload into a list of BasicAppointment. It is protected, like the
     * send method below, so a subclass can replace the conversion or the call to central.
     */
    protected List<BasicAppointment> getAppointments(QPResult qpResult) {
        return JsonUtil.convertArrayResult(qpResult.getResult(), BasicAppointment[].class, BasicAppointment.class);
    }

    protected QPResult sendGetAppointmentsBranchCommand(Branch branch, String lastUpdateTime) throws QException {
        QPCommand cmd = new QPCommand("GET_APPOINTMENTS_BRANCH", CommandType.APPOINTMENT);
        cmd.setParameter("branchId", branch.getId());
        cmd.setParameter("lastUpdateTime", lastUpdateTime);
        // The reply is cast to QPResult, which getAppointments then unwraps.
        return (QPResult) connectionManager.sendCommand(cmd);
    }

    @Override
    @Caching(
            evict = {
                    @CacheEvict(value = "serviceDaoMethodCache", allEntries = true),
                    @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)
            }
    )
    public void deleteAppointments() throws QException {
        // Old appointments are removed before the customer sweep, so customers left without an
        // appointment by this delete are removed in the same run.
        appointmentManager.deleteOldAppointments();
        appointmentCustomerManager.deleteCustomersNotLinkedToAppointment();
    }

    private void addAppointments(List<BasicAppointment> appointments) throws QException {
        for (BasicAppointment basicAppointment : appointments) {
            // Every fetched appointment is written with updateAppointment by id;
            // CREATE_APPOINTMENT events are the only path in this class that calls
            // createAppointment.
            appointmentManager.updateAppointment(basicAppointment.getId(), new Appointment(basicAppointment));
            if (log.isDebugEnabled()) {
                log.debug("Synced Appointment with id '{}'.", basicAppointment.getId());
            }
        }
    }

    private void deleteAppointment(Appointment appointment) throws QException {
        try {
            // The lookup comes first, so the delete uses the stored id. Any Throwable from the
            // lookup, the delete or the customer sweep is treated as a missing appointment and
            // only logged at debug level.
            Appointment existingAppointment = appointmentManager.getAppointment(appointment.getId());
            appointmentManager.deleteAppointment(existingAppointment.getId());
            // Customers that this delete left without an appointment are swept straight away
            // instead of waiting for the scheduled delete task.
            appointmentCustomerManager.deleteCustomersNotLinkedToAppointment();
            if (log.isDebugEnabled()) {
                log.debug("Appointment with id '{}' successfully deleted from agent.", appointment.getId());
            }

        } catch (Throwable x) {
            if (log.isDebugEnabled()) {
                log.debug("Appointment with id '{}' does not exist - doing nothing.", appointment.getId());
            }
        }
    }

    private void createAppointment(Appointment appointment) throws QException {
        appointmentManager.createAppointment(appointment);
        if (log.isDebugEnabled()) {
            log.debug("Created Appointment with id '{}'.", appointment.getId());
        }
    }

    @Override
    public void startSyncTask(String cronString) {
        // Building the CronTrigger parses the expression, so an invalid string throws
        // IllegalArgumentException before schedule() runs, and any earlier schedule stays in
        // place. A valid string replaces the earlier schedule, since schedule() cancels first.
        appointmentScheduleSyncTask.schedule(new CronTrigger(cronString));
    }

    @Override
    public void startDeleteTask(String cronString) {
        appointmentScheduleDeleteTask.schedule(new CronTrigger(cronString));
    }

    @Override
    public void updateAppointmentsStatusAtCentral(Integer branchId, String lastUpdateCentral) throws QException {
        // A missing central update time becomes a single space, as in the fetch path.
        if (lastUpdateCentral == null) {
            lastUpdateCentral = " ";
        }

        if (log.isDebugEnabled()) {
            log.debug("Last time an appointment was updated centrally: {}.", lastUpdateCentral);
        }

        sendUpdateMessagesToCentral(branchId, lastUpdateCentral);

    }

    private void sendUpdateMessagesToCentral(Integer branchId, String lastUpdateTimeCentral) throws QException {
        List<Appointment> updatedAppointments = appointmentManager.getAppointmentsUpdatedAfter(branchId, lastUpdateTimeCentral);
        for (Appointment appointment : updatedAppointments) {
            // Appointments still in CREATED status are not sent; every other appointment changed
            // after the given time is sent with its id, status and update time.
            if (!appointment.getStatus().equals(AppointmentStatus.CREATED)) {
                appointmentManager.sendAppointmentUpdateStatusToCentral(appointment.getId(), appointment.getStatus(), appointment.getUpdateTime());
                log.debug("Sending updated Appointment with id '{}' to central", appointment.getId());
            }
        }
    }
}
