/*
 * Declares reading, creating, changing and deleting appointments by branch, id or reference, along
 * with read-only lookups of the customers linked to them. Every method can throw QException.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

public interface AppointmentServiceTransformer {
    List<Appointment> getAppointments(Integer branchId) throws QException;

    Appointment getAppointment(Integer appointmentId) throws QException;

    /**
     * Overloads the Integer id lookup with a String reference.
     */
    Appointment getAppointment(String reference) throws QException;
    
    Appointment createAppointment(Appointment appointment) throws QException;    

    void deleteAppointment(Integer appointmentId) throws QException;

    void updateAppointment(Integer appointmentId, Appointment appointment) throws QException;    
    
    /**
     * The event's payload map takes Object values, and the event type is a plain String.
     */
    void addGenericAppointmentEvent(Integer branchId, Integer appointmentId, String appointmentEventType, Map<String, Object> map) throws QException;
    
    List<Appointment> findAppointments(UriInfo uriInfo) throws QException;

    /**
     * Dates and update times are passed as Strings, so the interface fixes no format for them, and
     * maxResults caps the list.
     */
    List<Appointment> findAppointments(Integer branchId, Integer resourceId, Integer resourceGroupId, String fromDate, String toDate, String updateTimeFrom, 
            String updateTimeTo, Integer maxResults) throws QException;
    
    /**
     * These customer reads have the same signatures as the matching methods of
     * CustomerServiceTransformer.
     */
    GenericCustomer getCustomer(Long customerId) throws QException;

    List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException;

    List<GenericCustomer> identifyCustomers(UriInfo uriInfo) throws QException;

    List<GenericCustomer> fetchCustomers(List<Long> customerIds) throws QException;

    List<GenericCustomer> searchCustomers(String searchExpression) throws QException;

}
