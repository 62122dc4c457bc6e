/*
 * Records appointment create, update and delete events as Audit rows and reads them back through
 * an AuditDao. Each write checks whether the appointment's type is audited, builds an Audit with
 * timestamp, entity type, user, customers and branch, attaches the JSON change text from
 * AppointmentAuditUtil, and saves it. Any failure is logged and swallowed, so the caller's
 * operation goes on. Create diffs from an empty Appointment and delete diffs to one. The queries
 * check the operation name and, for the day-by-day search, the start and end dates.
 */
package com.raltarel.qp.calendar.manager;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.AuditDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Audit;
import com.raltarel.qp.calendar.model.AuditEntity;
import com.raltarel.qp.calendar.model.AuditOperation;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditManagerBean implements AuditManager {

    private static final Logger log = LoggerFactory.getLogger(AuditManagerBean.class);

    private AuditDao auditDao;

    /**
     * The helper keeps no per-call state, so one instance serves every call.
     */
    private AppointmentAuditUtil appointmentAuditUtil = new AppointmentAuditUtil();

    @Autowired
    private SettingsUtil settingsUtil;

    @Override
    public void auditUpdate(Appointment newAppointment, Appointment oldAppointment, String username) {
        Audit audit = null;
        if (isAuditLoggingForAppointmentTypeEnabled(newAppointment)) {
            try {
                // createAudit also sets the user name on the appointment itself before the diff is
                // taken.
                audit = createAudit(newAppointment, username, AuditOperation.UPDATE);
                audit.setChange(appointmentAuditUtil.diffAppointments(oldAppointment, newAppointment));
                audit = auditDao.create(audit);
            } catch (Exception e) {
                log.error("Unable to save audit entry for appointment update. Entry: " + (audit == null ? "null" : audit.toString()));
            }
        }
    }

    @Override
    public void auditCreate(Appointment appointment, String username) {
        Audit audit = null;
        if (isAuditLoggingForAppointmentTypeEnabled(appointment)) {
            try {
                audit = createAudit(appointment, username, AuditOperation.CREATE);
                // Comparing against a new, empty Appointment makes the fields set on this
                // appointment show up as changes from the empty one's values.
                audit.setChange(appointmentAuditUtil.diffAppointments(new Appointment(), appointment));
                auditDao.create(audit);
            } catch (Exception e) {
                log.error("Unable to save audit entry for appointment create. Entry: " + (audit == null ? "null" : audit.toString()));
            }
        }
    }
    
    private boolean isAuditLoggingForAppointmentTypeEnabled(Appointment appointment) {
        if (appointment == null) {
            return false;
        }
        // A null blocking flag counts as non-blocking. Non-blocking appointments are
        // always audited, and blocking ones only when the setting allows it.
        if (!Boolean.TRUE.equals(appointment.getBlocking())) {
            return true;
        }
        return settingsUtil.isAuditBlockingAppointmentEnabled();
    }

    @Override
    public void auditDelete(Appointment appointment, String username) {
        Audit audit = null;
        if (isAuditLoggingForAppointmentTypeEnabled(appointment)) {
            try {
                audit = createAudit(appointment, username, AuditOperation.DELETE);
                // The arguments are the reverse of create's, so the deleted appointment's values
                // land in the before object.
                audit.setChange(appointmentAuditUtil.diffAppointments(appointment, new Appointment()));
                auditDao.create(audit);
            } catch (Exception e) {
                log.error("Unable to save audit entry for appointment update. Entry: " + (audit == null ? "null" : audit.toString()));
            }
        }
    }

    @Override
	public List<Audit> getAuditInformationForAppointment(Long appointmentId)  throws CalException{
		return auditDao.getAuditEventsForEntity(AuditEntity.APPOINTMENT, appointmentId);
	}

    private Audit createAudit(Appointment appointment, String username, AuditOperation operation) {
        Audit audit = new Audit();

        // The timestamp uses the branch's time zone when one is set, and server time otherwise.
        if (appointment != null && appointment.getBranch() != null && appointment.getBranch().getTimeZone() != null) {
            String timeZone = appointment.getBranch().getTimeZone();
            audit.setTimeStamp(TimeUtil.getCurrentTimeAsString(timeZone));
        } else {
            audit.setTimeStamp(TimeUtil.getServerTimeAsString());
        }
        audit.setEntityId(appointment.getId());
        // Blocking appointments are stored as BLOCK, so the APPOINTMENT lookups in
        // getAuditInformationForAppointment and the day-by-day search do not return them.
        if (appointment.getBlocking() != null && appointment.getBlocking()) {
            audit.setEntityType(AuditEntity.BLOCK);
        } else {
            audit.setEntityType(AuditEntity.APPOINTMENT);
        }
        audit.setOperation(operation);
        audit.setUsername(username);
        // The customer ids are copied into a new list, so later changes to the appointment's list
        // do not alter the audit.
        audit.setCustomers(new ArrayList<Integer>(appointment.getCustomers()));
        if (appointment.getBranch() != null) {
            audit.setBranchId(appointment.getBranch().getId());
        }
        // side effect: the appointment itself also records the acting user
        appointment.setUserName(username);
        return audit;
    }

    /**
     * The DAO is injected through this setter rather than the field.
     */
    @Autowired
    public void setAuditDao(AuditDao auditDao) {
        this.auditDao = auditDao;
    }

    @Override
    public List<Audit> findAuditInformationForAppointments(String start, String end, String operation) throws CalException {
        AuditOperation auditOperation = parseAndValidateOperationValue(operation);
        DateTime startDate = parseAndValidateStartTimeValue(start);
        DateTime endDate = parseAndValidateEndTimeValue(end);

        List<Audit> auditEntities = new ArrayList<Audit>();

        DateTime dateWalker = startDate;
        // Walks one day at a time from start to end inclusive, one DAO query per day: an end three
        // days after the start makes four queries, and an end before the start makes none.
        while (dateWalker.isBefore(endDate) || dateWalker.equals(endDate)) {
            // Only the first 10 characters of the formatted date are kept as the day key for the
            // search.
            String dateWalkerString = TimeUtil.formatAsString(dateWalker).substring(0, 10);
            List<Audit> auditEntitiesForOneDay = auditDao.searchForAuditEvents(AuditEntity.APPOINTMENT, auditOperation, dateWalkerString);
            auditEntities.addAll(auditEntitiesForOneDay);
            dateWalker = dateWalker.plusDays(1);
        }
        return auditEntities;
    }

    protected DateTime parseAndValidateEndTimeValue(String end) throws CalException {
        DateTime endDate;
        try {
            // A null end is rejected with E160 before parsing; otherwise the day is parsed as
            // midnight at a fixed +0100 offset, and an IllegalArgumentException from parsing also
            // becomes E160.
            if (end == null) {
                throw new CalException("The supplied end time is null. Expected format is of format YYYY-MM-DD", CalExceptionCode.E160);
            }
            endDate = TimeUtil.parseToDateTime(end + "T00:00:00.000+0100");
        } catch (IllegalArgumentException iae) {
            throw new CalException("The supplied end time '" + end + "' is not valid. Expected format is of format YYYY-MM-DD", CalExceptionCode.E160);
        }
        return endDate;
    }

    protected DateTime parseAndValidateStartTimeValue(String start) throws CalException {
        DateTime startDate;
        try {
            if (start == null) {
                throw new CalException("The supplied start time is null. Expected format is of format YYYY-MM-DD", CalExceptionCode.E160);
            }
            // Uses the same fixed offset as the end date, so the day walk compares like with like.
            startDate = TimeUtil.parseToDateTime(start + "T00:00:00.000+0100");
        } catch (IllegalArgumentException iae) {
            throw new CalException("The supplied start time '" + start + "' is not valid. Expected format is of format YYYY-MM-DD", CalExceptionCode.E160);
        }
        return startDate;
    }

    protected AuditOperation parseAndValidateOperationValue(String operation) throws CalException {
        AuditOperation auditOperation;
        try {
            if (operation == null) {
                throw new CalException("The supplied operation is null", CalExceptionCode.E160);
            }
            // valueOf needs the exact, case-sensitive constant name; the broad catch also catches
            // the null case above, so a null operation is reported as the operation 'null' is not
            // valid.
            auditOperation = AuditOperation.valueOf(operation);
        } catch (Exception iae) {
            throw new CalException("The supplied operation '" + operation + "' is not valid. Use CREATE, UPDATE or DELETE", CalExceptionCode.E160);
        }
        return auditOperation;
    }

	@Override
    public void deleteAuditInformationForAppointment(Long appointmentId) throws CalException {
        auditDao.deleteAuditInformationForAppointment(appointmentId);
    }

    @Override
    public List<Audit> findAuditInformationForAppointments(String fromTime, String toTime, String operation, Long branchId, Integer maxResults) throws CalException {
        AuditOperation auditOperation = parseAndValidateOperationValue(operation);
        // Only the operation is checked here; the times, branch id and result limit go to the DAO
        // unchanged.
        return auditDao.searchForAuditEvents(auditOperation, fromTime, toTime, branchId, maxResults);
    }



}
