package com.raltarel.qp.appointment;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.appointment.domain.AppointmentJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ws.rs.core.UriInfo;

/**
 * Interface for serverside implementation of an appointment manager.
 * 
 */
@Local
public interface AppointmentManager extends CommandHandler {

    /**
     * 
     * Find all today's (based on branch time zone settings) Appointment for a customer.
     * 
     * @param customerId
     * @return List of Appointment
     * @throws QException
     */
    List<Appointment> findTodaysAppointments(Long customerId) throws QException;

    /**
     * Gets all the appointments for a specific branch
     * 
     * @param branchId the ID of the branch to retrieve appointments for
     * @return List of the appointments
     * @throws QException
     */
    List<Appointment> getAppointments(Integer branchId) throws QException;

    /**
     * Gets an appointment
     * 
     * @param apptId the ID of the appointment
     * @return The found appointment
     * @throws QException
     */
    Appointment getAppointment(Integer apptId) throws QException;

    /**
     * Gets an appointment identified by an external reference
     * 
     * @param externalApptId the external ID of the appointment
     * @return The found appointment
     * @throws QException
     */
    Appointment getAppointment(String externalApptId) throws QException;

    /**
     * Creates a new appointment
     * 
     * @param newAppointment the new appointment
     * 
     * @return the created appointment
     * 
     * @throws QException
     */
    Appointment createAppointment(Appointment newAppointment) throws QException;

    /**
     * Deletes an appointment for a branch
     * 
     * @param apptId the ID of the appointment to delete
     */
    void deleteAppointment(Integer apptId) throws QException;

    /**
     * Deletes an appointment for a branch, as a user
     * 
     * @param apptId the ID of the appointment to delete
     * @param userName user requested for delete
     */
    void deleteAppointment(Integer apptId, String userName) throws QException;

    /**
     * Updates an appointment for a branch
     * 
     * @param apptId the ID of the appointment to update
     * @param appointment the updated Appointment entity
     * @param createNewUpdateTime whether to give the appointment a new update time
     * @throws QException
     */
    void updateAppointment(Integer apptId, Appointment appointment, boolean createNewUpdateTime) throws QException;

    /**
     * Add a generic appointment event that can be used to record any appointment action performed.
     * 
     * @param branchId the branch ID associated with appointment
     * @param appointmentId the appointment ID to add an event to
     * @param eventName the name of the action performed
     * @param parameters custom key/value parameters
     */
    void addGenericAppointmentEvent(Integer branchId, Integer appointmentId, String eventName,
            Map<String, Object> parameters) throws QException;

    /**
     * Find appointments based on the URI info.
     * 
     * @param info UriInfo based on the root resource class
     * @return List of Appointment
     * @throws QException
     */
    List<Appointment> findAppointments(final UriInfo info) throws QException;

    /**
     * Search for appointments matching certain criteria.
     * 
     * @param branchId required to base the search on
     * @param resourceId optional resource id to filter on
     * @param resourceGroupId optional resource group id to filter on
     * @param fromDate optional start of the range for the appointment start time
     * @param toDate optional end of the range for the appointment start time
     * @param updateTimeFrom optional start of the range for the appointment update time
     * @param updateTimeTo optional end of the range for the appointment update time
     * @param maxResults the maximum number of appointments to return
     * @return the items found
     * @throws QException
     */
    List<Appointment> findAppointments(final Integer branchId, final Integer resourceId, final Integer resourceGroupId,
            final String fromDate, final String toDate, final String updateTimeFrom, final String updateTimeTo,
            final Integer maxResults) throws QException;

    /**
     * Delete old appointments from db
     * 
     * @param noOfDays
     * @throws QException
     */
    void deleteOldAppointments(int noOfDays) throws QException;

    /**
     * Get services for a specific branch
     * 
     * @param branchId
     * @return List of services
     * @throws QException
     */
    List<ServiceJpa> getServices(Integer branchId) throws QException;

    /**
     * Get IDs of the services used for booking in groupware.
     * 
     * @param branchId
     * @return List of service IDs
     * @throws QException
     */
    List<Integer> getBookableServiceIds(Integer branchId) throws QException;

    /**
     * Processes an appointment-type event. The eventName argument is the name of the event, and
     * implementations may treat events differently depending on it.
     */
    public void handleEventTypeAppointment(Event event, String eventName) throws QException;

    /**
     * Sends the creation notice for an appointment that was imported rather than created through
     * createAppointment. Unlike the other methods, it declares no QException.
     */
    void sendAppointmentCreateMessageForImportedAppointment(AppointmentJpa appointment);

}
