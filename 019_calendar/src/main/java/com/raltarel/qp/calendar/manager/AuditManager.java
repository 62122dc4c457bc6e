/*
 * Declares the appointment audit operations: recording create, update and delete events under a
 * user name, and reading or removing stored audit entries by appointment, date range, operation
 * and branch. The three constants are fixed user name strings.
 */
package com.raltarel.qp.calendar.manager;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Audit;

import java.util.List;

public interface AuditManager {
    final static String PUBLIC_API_USER = "QP-PUBLIC";
    final static String SYNC_USER = "QP-SYNC";
    final static String JANITOR_USER = "QP-JANITOR";

	public void auditUpdate(Appointment newAppointment, Appointment oldAppointment, String username);

	public void auditCreate(Appointment appointment, String username);

	public void auditDelete(Appointment appointment, String username);

	public List<Audit> getAuditInformationForAppointment(Long id) throws CalException;

	public List<Audit> findAuditInformationForAppointments(String startFrom, String endTo, String operation) throws CalException;

	public void deleteAuditInformationForAppointment(Long appointmentId) throws CalException;

	public List<Audit> findAuditInformationForAppointments(String fromTime, String toTime, String operation, Long branchId, Integer maxResults) throws CalException;
 


}
