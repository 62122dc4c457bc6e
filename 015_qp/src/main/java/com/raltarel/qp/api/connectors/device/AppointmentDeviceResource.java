package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.AppointmentService;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.UriInfo;

import org.codehaus.enunciate.jaxrs.TypeHint;

/**
 * Appointment operations for a device. Branch-scoped reads take a branch id. getAppointment,
 * updateAppointment and deleteAppointment identify the appointment by its id alone, while
 * getAppointmentByExternalId matches on a string id instead.
 */
public interface AppointmentDeviceResource extends DeviceResource
{
    /**
     * Gets a list of services that have appointment enabled.
     *
     * @param branchId
     * @return A list of services.
     */
    @TypeHint(AppointmentService.class)
    List<AppointmentService> getServices(Integer branchId) throws QException;

    /**
     * Gets a service by service id.
     *
     * @param branchId
     * @param serviceId
     *
     * @return A service.
     */
    AppointmentService getService(Integer branchId, @PathParam("serviceId") Integer serviceId) throws QException ;

    
    /**
     * Gets the appointments for a branch
     *
     * @param branchId The id of the branch.
     * @return a collection of appointments for this branch
     */
   @TypeHint( Appointment.class )
    List<Appointment> getAppointmentsForBranch(Integer branchId) throws QException;

    /**
     * Retrieves a single appointment
     *
     * @param branchId The id of the branch.
     * @param appointmentId The id of the appointment.
     * @return The appointment
     */
    Appointment getAppointmentForBranch(Integer branchId, Integer appointmentId) throws QException;

    /**
     * Creates an appointment
     *
     * @param appointment The provided appointment
     * @return The created appointment
     */
    Appointment createAppointment(Appointment appointment) throws QException;

    /**
     * Retrieves a single appointment
     *
     * @param appointmentId The id of the appointment.
     * @return The appointment
     */
    Appointment getAppointment(Integer appointmentId) throws QException;

    /**
     * Updates an appointment
     * 
     * @param appointmentId
     * @param appointment
     */
    void updateAppointment ( Integer appointmentId, Appointment appointment) throws QException;
    
    
    /**
     * Deletes an appointment
     *
     * @param id The id of the appointment to delete
     */
    void deleteAppointment(Integer id) throws QException;
    
    /**
     * Gets appointment by external appointment id
     * @param externalId
     * @return the matching appointment
     * @throws QException 
     */
    Appointment getAppointmentByExternalId(String externalId) throws QException;
    
    /**
     * Searches using the query parameters of the request URI, so the filters accepted depend on
     * the implementation. TypeHint declares the element type because generics are erased at
     * runtime.
     */
    @TypeHint( Appointment.class )
    List<Appointment> findAppointments( UriInfo uriInfo) throws QException ;

    /**
     * Same search with explicit filters. The dates are plain strings, so their format must match
     * what the implementation parses.
     */
    @TypeHint( Appointment.class )
    List<Appointment> findAppointments( Integer branchId, Integer resourceId, Integer resourceGroupId, String fromDate, String toDate) throws QException ;

}
