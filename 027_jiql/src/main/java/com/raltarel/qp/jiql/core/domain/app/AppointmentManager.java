/*
 * Declares the appointment operations used by the rest of the application: lookups and searches
 * that return Appointment DTOs, local create, update and delete, and send methods that pass the
 * same changes on as commands. In the implementation in this package, local writes and sends are
 * separate calls, so a caller chooses whether to store a change, send it, or both.
 * updateAppointmentStatus is the exception, because it does both.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

public interface AppointmentManager {

	public List<Appointment> getAppointments(Integer branchId) throws QException;
	public Appointment getAppointment(Integer id) throws QException;
	/**
	 * Returns the persisted entity itself rather than a converted DTO.
	 */
	public AppointmentJpa findById(Integer id) throws QException;
	public Appointment getAppointment(String externalId) throws QException;
	/**
	 * The search criteria come from the matrix parameters of the request path.
	 */
	public List<Appointment> findAppointments(UriInfo uriInfo) throws QException;
	public List<Appointment> findAppointments(Integer branchId,
			Integer resourceId, Integer resourceGroupId, String fromDate,
			String toDate, String updateTimeFrom, String updateTimeTo, Integer maxResults) throws QException;
	public void updateAppointment(Integer id, Appointment appointment) throws QException;
	public AppointmentJpa createAppointment(Appointment appointment) throws QException;
	public void deleteAppointment(Integer id) throws QException;
	public List<Appointment> getAllAppointments() throws QException;

	void deleteOldAppointments() throws QException;

	Appointment sendAppointmentCreateToCentral(Appointment appointment) throws QException;
	void sendAppointmentDeleteToCentral(Integer id) throws QException;
	void sendAppointmentUpdateToCentral(Integer id, Appointment appointment) throws QException;
	void sendAppointmentGenericEventToCentral(Integer branchId, Integer appointmentId, String eventName, Map<String, Object> parameters) throws QException;

	/**
	 * Returns true only when the appointment exists, the new status was stored, and the status
	 * command was sent without throwing.
	 */
	boolean updateAppointmentStatus(EventTime eventTime, Integer appointmentId, AppointmentStatus status) throws QException;

	void deleteAppointmentsForBranch(Integer branchId) throws QException;

	boolean sendAppointmentUpdateStatusToCentral(Integer appointmentId, AppointmentStatus status, String updateTime) throws QException;

	String findLastUpdateTime(Integer branchId, String date) throws QException;

	List<Appointment> getAppointmentsUpdatedAfter(Integer branchId, String lastUpdateTimeCentral) throws QException;

	List<Appointment> getTodaysAppointmentByCustomer(Long customerId) throws QException;

	void evictAppointmentCacheForCustomer(Long customerId) throws QException;
}
