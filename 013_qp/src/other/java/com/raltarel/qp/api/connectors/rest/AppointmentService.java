/*
 * Declares the JAX-RS resource contract under /appointment. It covers reading branches and their
 * services, and creating, reading, updating, deleting and searching appointments and customers,
 * with JSON in and out. Each method's HTTP verb, path and parameter annotations fix how a request
 * is routed and how path or query text is converted to its arguments. Every method may fail with
 * QException. The update and delete methods return void, which JAX-RS answers with 204 No Content.
 */
package com.raltarel.qp.api.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.enunciate.modules.jersey.ExternallyManagedLifecycle;

@Path(value = AppointmentService.PATH)
@ExternallyManagedLifecycle
public interface AppointmentService {

  /**
   * Prefixed to every method path, so getBranch answers GET /appointment/branches/7 relative to
   * the application root.
   */
  String PATH = "/appointment";
  
  @GET
  @Produces("application/json")
  @Path("/branches")
  public List<TinyBranch> getBranches() throws QException;

  @GET
  @Produces("application/json")
  @Path("/branches/{branchId}")
  public TinyBranch getBranch(@PathParam("branchId") Integer branchId) throws QException;

  /**
   * The DTO has the same simple name as this interface, so it is written fully qualified here and
   * in getService; importing it would clash with the interface name.
   */
  @GET
  @Produces("application/json")
  @Path("/branches/{branchId}/services")
  public List<com.raltarel.qp.api.connectors.dto.AppointmentService> getServices(@PathParam("branchId") Integer branchId) throws QException;

  @GET
  @Produces("application/json")
  @Path("/branches/{branchId}/services/{serviceId}")
  public com.raltarel.qp.api.connectors.dto.AppointmentService getService(@PathParam("branchId") Integer branchId,
      @PathParam("serviceId") Integer serviceId) throws QException;

  @GET
  @Produces("application/json")
  @Path("/branches/{branchId}/appointments")
  public List<Appointment> getAppointmentsForBranch(@PathParam("branchId") Integer branchId) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/appointments/{appointmentId}")
  public Appointment getAppointmentForBranch(@PathParam("branchId") Integer branchId,
      @PathParam("appointmentId") Integer appointmentId) throws QException;

  @POST
  @Consumes("application/json")
  @Produces("application/json")
  @Path("/appointments")
  public Appointment createAppointment(Appointment appointment) throws QException;

  /**
   * GET /appointments/search reaches the search method rather than this one, because JAX-RS
   * prefers the template with more literal characters. A non-numeric id such as abc fails Integer
   * conversion, and JAX-RS answers that as not found.
   */
  @GET
  @Produces({"application/json"})
  @Path("/appointments/{appointmentId}")
  public Appointment getAppointment(@PathParam("appointmentId") Integer appointmentId) throws QException;

  @PUT
  @Consumes("application/json")
  @Path("/appointments/{appointmentId}")
  public void updateAppointment(@PathParam("appointmentId") Integer appointmentId, Appointment appointment) throws QException;

  @DELETE
  @Path("/appointments/{appointmentId}")
  public void deleteAppointment(@PathParam("appointmentId") Integer appointmentId) throws QException;

  /**
   * Takes the id as a String, unlike the numeric appointment ids, and sits one segment deeper, so
   * it is never matched by /appointments/{appointmentId}.
   */
  @GET
  @Produces({"application/json"})
  @Path("/appointments/external/{externalId}")
  public Appointment getAppointmentByExternalId(@PathParam("externalId") String externalId) throws QException;

  /**
   * Shares its path with createAppointment and is told apart by GET versus POST; no query
   * parameters are bound here, so any filters must be read from uriInfo by the implementation.
   */
  @GET
  @Produces({"application/json"})
  @Path("/appointments")
  public List<Appointment> findAppointments(@Context UriInfo uriInfo) throws QException;

  /**
   * Every query parameter is optional and binds as null when absent, and the dates arrive as
   * unparsed strings; for example, ?branchId=3&fromDate=x leaves resourceId, resourceGroupId and
   * toDate null.
   */
  @GET
  @Produces({"application/json"})
  @Path("/appointments/search")
  public List<Appointment> findAppointments(@QueryParam("branchId") Integer branchId,
      @QueryParam("resourceId") Integer resourceId, @QueryParam("resourceGroupId") Integer resourceGroupId,
      @QueryParam("fromDate") String fromDate, @QueryParam("toDate") String toDate) throws QException;

  @POST
  @Consumes("application/json")
  @Produces("application/json")
  @Path("/customers")
  public GenericCustomer createCustomer(GenericCustomer customer) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/customers/{customerId}")
  public GenericCustomer getCustomer(@PathParam("customerId") Integer customerId) throws QException;

  @PUT
  @Consumes("application/json")
  @Path("/customers/{customerId}")
  public void updateCustomer(@PathParam("customerId") Integer customerId, GenericCustomer customer) throws QException;

  @DELETE
  @Path("/customers/{customerId}")
  public void deleteCustomer(@PathParam("customerId") Integer customerId) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/customers")
  public List<GenericCustomer> findCustomers(@Context UriInfo uriInfo) throws QException;

}
