/*
 * Contract for reading and changing appointments and for looking up customers; every operation
 * reports failure through QException, and the behaviour, including what is returned when nothing
 * matches, is left to implementations.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

public abstract interface AppointmentServiceTransformer
{
  public abstract List<Appointment> getAppointments(Integer branchId)
    throws QException;
  
  public abstract Appointment getAppointment(Integer appointmentId)
    throws QException;
  
  /**
   * Overload that takes the appointment id as a String; what formats it accepts is up to the
   * implementation.
   */
  public abstract Appointment getAppointment(String appointmentId)
    throws QException;
  
  public abstract Appointment createAppointment(Appointment appointment)
    throws QException;
  
  public abstract void deleteAppointment(Integer appointmentId)
	    throws QException;
  
  public abstract void updateAppointment(Integer appointmentId, Appointment appointment)
    throws QException;
  
  /**
   * Records a named event with free-form parameters against two ids, whose meaning the interface
   * does not fix.
   */
  public abstract void addGenericAppointmentEvent(Integer firstId, Integer secondId, String eventName, Map<String, Object> parameters)
    throws QException;
  
  /**
   * Criteria come from the request URI here, while the next overload takes them as separate
   * arguments with dates passed as strings.
   */
  public abstract List<Appointment> findAppointments(UriInfo uriInfo)
    throws QException;
  
  public abstract List<Appointment> findAppointments(Integer branchId, Integer serviceId, Integer agentId, String fromDateStr, String toDateStr, String customerId, String customerIdLookupField)
  throws QException;
  
  public abstract GenericCustomer getCustomer(Long customerId) throws QException;
  
  public abstract List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException;

  /**
   * Customer queries either take criteria from the request URI, fetch a list of ids, or run a
   * free-text search.
   */
  public abstract List<GenericCustomer> identifyCustomers(UriInfo uriInfo) throws QException;

  public abstract List<GenericCustomer> fetchCustomers(List<Long> customerIds) throws QException;
  
  public abstract List<GenericCustomer> searchCustomers(String searchText) throws QException;

}
