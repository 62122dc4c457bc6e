/*
 * Exposes appointment and appointment-customer operations by delegating each call to one of two
 * injected managers. Reads and searches return the managers' results unchanged. Create, delete,
 * update and generic events are passed on as send-to-central calls. Only updateAppointment applies
 * a rule of its own, refusing the status values that checkStatus rejects before anything is sent.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.core.connectors.transformers.AppointmentServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.domain.app.AppointmentCustomerManager;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManager;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

public class AppointmentJiqlServiceTransformerBean implements AppointmentServiceTransformer {
	/**
	 * Serves appointment reads and searches and the send-to-central writes.
	 */
	private AppointmentManager appointmentManager;
	/**
	 * Serves the customer lookups, kept apart from appointmentManager.
	 */
	private AppointmentCustomerManager appointmentCustomerManager;

	public void setAppointmentManager(AppointmentManager appointmentManager) {
		this.appointmentManager = appointmentManager;
	}

	public void setAppointmentCustomerManager(AppointmentCustomerManager appointmentCustomerManager) {
		this.appointmentCustomerManager = appointmentCustomerManager;
	}

	@Override
	public List<Appointment> getAppointments(Integer branchId) throws QException {
		return appointmentManager.getAppointments(branchId);
	}

	@Override
	public Appointment getAppointment(Integer id) throws QException {
		return appointmentManager.getAppointment(id);
	}

	@Override
	public Appointment getAppointment(String externalId) throws QException {
		return appointmentManager.getAppointment(externalId);
	}

	@Override
	public Appointment createAppointment(Appointment appointment) throws QException {
		return appointmentManager.sendAppointmentCreateToCentral(appointment);
	}

	@Override
	public void deleteAppointment(Integer id) throws QException {
		appointmentManager.sendAppointmentDeleteToCentral(id);
	}

	/**
	 * The status check runs first, so a rejected update never reaches appointmentManager.
	 */
	@Override
	public void updateAppointment(Integer id, Appointment appointment) throws QException {

		checkStatus(appointment.getStatus());
		appointmentManager.sendAppointmentUpdateToCentral(id, appointment);
	}

	/**
	 * The branch, appointment id, event name and parameter map are forwarded unchanged, with no
	 * check here.
	 */
	@Override
	public void addGenericAppointmentEvent(Integer branchId, Integer appointmentId, String eventName,
			Map<String, Object> parameters) throws QException {
		appointmentManager.sendAppointmentGenericEventToCentral(branchId, appointmentId, eventName, parameters);
	}

	@Override
	public List<Appointment> findAppointments(UriInfo uriInfo) throws QException {
		return appointmentManager.findAppointments(uriInfo);
	}

	@Override
	public List<Appointment> findAppointments(Integer branchId, Integer resourceId, Integer resourceGroupId,
			String fromDate, String toDate, String updateTimeFrom, String updateTimeTo, Integer maxResults)
					throws QException {
		return appointmentManager.findAppointments(branchId, resourceId, resourceGroupId, fromDate, toDate,
				updateTimeFrom, updateTimeTo, maxResults);
	}

	@Override
	public GenericCustomer getCustomer(Long customerId) throws QException {
		return appointmentCustomerManager.getCustomer(customerId);
	}

	@Override
	public List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException {
		return appointmentCustomerManager.findCustomers(uriInfo);
	}

	@Override
	public List<GenericCustomer> searchCustomers(String searchText) throws QException {
		return appointmentCustomerManager.searchCustomers(searchText);
	}

	@Override
	public List<GenericCustomer> identifyCustomers(UriInfo info) throws QException {
		return appointmentCustomerManager.identifyCustomers(info);
	}

	@Override
	public List<GenericCustomer> fetchCustomers(List<Long> ids) throws QException {
		return appointmentCustomerManager.fetchCustomers(ids);
	}

	/**
	 * Throws E8060 carrying status.toString() for ARRIVED, CALLED, COMPLETE, NO_SHOW and
	 * NEVER_ARRIVED, and every other status passes. For example, an update with status CALLED
	 * fails before any send. A null status throws NullPointerException from the switch, so an
	 * update must carry a status.
	 */
	private static void checkStatus(AppointmentStatus status) throws QException {
		switch (status) {
		case ARRIVED:
		case CALLED:
		case COMPLETE:
		case NO_SHOW:
		case NEVER_ARRIVED:
			throw new QException(QExceptionCode.E8060, new String[] { status.toString() });
		default:
		}
	}
}
