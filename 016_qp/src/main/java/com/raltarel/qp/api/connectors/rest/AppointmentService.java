/*
 * Declares the JAX-RS resource mounted at /appointment, which serves branch and service lookups,
 * appointment create, read, update, delete and search, customer records and appointment events as
 * JSON. The interface only binds URIs and HTTP verbs to methods; an implementing class does the
 * work and reports failures by throwing QException. Path and query parameters arrive already
 * converted to Integer, Long or String by the JAX-RS runtime, and a parameter without an
 * annotation receives the JSON request body. Methods returning void answer 204 No Content.
 */
package com.raltarel.qp.api.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.enunciate.modules.jersey.ExternallyManagedLifecycle;

/**
 * This Enunciate annotation tells its Jersey support that something other than Jersey creates and
 * manages the implementing object, so Jersey is not expected to instantiate it.
 */
@ExternallyManagedLifecycle
@Path(AppointmentService.PATH)
public interface AppointmentService {
    String PATH = "/appointment";

    @GET
    @Path("/branches")
    @Produces({"application/json"})
    List<TinyBranch> getBranches()
        throws QException;

    /**
     * A branchId segment that is not a valid integer fails conversion in the JAX-RS runtime, which
     * answers 404 before this method is called.
     */
    @GET
    @Path("/branches/{branchId}")
    @Produces({"application/json"})
    BranchInformation getBranch(@PathParam("branchId") Integer branchId)
        throws QException;

    /**
     * The element type is written fully qualified because the DTO has the same simple name,
     * AppointmentService, as this interface, so importing it would clash.
     */
    @GET
    @Path("/branches/{branchId}/services")
    @Produces({"application/json"})
    List<com.raltarel.qp.api.connectors.dto.AppointmentService> getServices(@PathParam("branchId") Integer branchId)
        throws QException;

    @GET
    @Path("/branches/{branchId}/services/{serviceId}")
    @Produces({"application/json"})
    com.raltarel.qp.api.connectors.dto.AppointmentService getService(@PathParam("branchId") Integer branchId,
                                                                   @PathParam("serviceId") Integer serviceId)
        throws QException;

    @GET
    @Path("/branches/{branchId}/appointments")
    @Produces({"application/json"})
    public List<Appointment> getAppointmentsForBranch(@PathParam("branchId") Integer branchId)
        throws QException;

    /**
     * Reads an appointment within a branch, while getAppointment below reads one by its id alone.
     */
    @GET
    @Path("/branches/{branchId}/appointments/{appointmentId}")
    @Produces({MediaType.APPLICATION_JSON})
    Appointment getAppointmentForBranch(@PathParam("branchId") Integer branchId,
                                        @PathParam("appointmentId") Integer appointmentId) throws QException;

    /**
     * No id is in the path: the new appointment travels in the JSON body, and the appointment the
     * implementation returns comes back in the response.
     */
    @POST
    @Path("/appointments")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    Appointment createAppointment(Appointment appointment) throws QException;

    @GET
    @Path("/appointments/{appointmentId}")
    @Produces({MediaType.APPLICATION_JSON})
    Appointment getAppointment(@PathParam("appointmentId") Integer appointmentId) throws QException;

    /**
     * The id to update comes from the path while the new content comes from the body; nothing is
     * returned, so the client gets 204.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/appointments/{appointmentId}")
    void updateAppointment(@PathParam("appointmentId") Integer appointmentId, Appointment appointment)
        throws QException;

    /**
     * userName is an optional query parameter naming who deleted the appointment.
     */
    @DELETE
    @Path("/appointments/{appointmentId}")
    void deleteAppointment(@PathParam("appointmentId") Integer appointmentId,
                           @QueryParam("userName") String userName) throws QException;

    /**
     * externalId is a String, so any path segment text reaches the method, unlike the Integer
     * appointment ids elsewhere.
     */
    @GET
    @Path("/appointments/external/{externalId}")
    @Produces({MediaType.APPLICATION_JSON})
    Appointment getAppointmentByExternalId(@PathParam("externalId") String externalId) throws QException;

    /**
     * Shares the /appointments path with createAppointment, and the GET verb selects this method;
     * taking the whole UriInfo leaves the choice and parsing of query parameters to the
     * implementation.
     */
    @GET
    @Path("/appointments")
    @Produces({MediaType.APPLICATION_JSON})
    List<Appointment> findAppointments(@Context UriInfo uriInfo) throws QException;

    /**
     * Each filter maps to one named query parameter, and an omitted one arrives as null. The dates
     * and update times arrive as unparsed strings, so their format is checked by the
     * implementation, while a maxResults that is not an integer makes the runtime answer 404.
     */
    @GET
    @Path("/appointments/search")
    @Produces({MediaType.APPLICATION_JSON})
    List<Appointment> findAppointments(@QueryParam("branchId") Integer branchId,
                                       @QueryParam("resourceId") Integer resourceId,
                                       @QueryParam("resourceGroupId") Integer resourceGroupId,
                                       @QueryParam("fromDate") String from,
                                       @QueryParam("toDate") String to,
                                       @QueryParam("updateTimeFrom") String updateTimeFrom,
                                       @QueryParam("updateTimeTo") String updateTimeTo,
                                       @QueryParam("maxResults") Integer maxResults) throws QException;

    @POST
    @Path("/customers")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    GenericCustomer createCustomer(GenericCustomer customer) throws QException;

    /**
     * Customer ids are Long, unlike the Integer ids of branches, services and appointments.
     */
    @GET
    @Path("/customers/{customerId}")
    @Produces({MediaType.APPLICATION_JSON})
    GenericCustomer getCustomer(@PathParam("customerId") Long customerId) throws QException;

    @PUT
    @Path("/customers/{customerId}")
    @Consumes({MediaType.APPLICATION_JSON})
    void updateCustomer(@PathParam("customerId") Long customerId, GenericCustomer customer) throws QException;

    /**
     * Only this Long variant carries HTTP annotations, so it alone is reachable over HTTP.
     */
    @DELETE
    @Path("/customers/{customerId}")
    void deleteCustomer(@PathParam("customerId") Long customerId) throws QException;

    /**
     * The same delete for callers holding an Integer id.
     */
    void deleteCustomer(Integer customerId) throws QException;

    /**
     * As with findAppointments(UriInfo), the filters are read by the implementation from the full
     * request URI.
     */
    @GET
    @Path("/customers")
    @Produces({MediaType.APPLICATION_JSON})
    List<GenericCustomer> findCustomers(@Context UriInfo uriInfo) throws QException;

    /**
     * Answers 204 without doing any work, so a client can check that the resource is reachable.
     */
    @GET
    @Path("/ping")
    Response ping() throws QException;

    /**
     * The JSON body is read into a map whose values may be any JSON type, so numbers and nested
     * objects pass through untyped; branch, appointment and event name come from the path.
     */
    @POST
    @Path("/branches/{branchId}/appointments/{appointmentId}/events/{eventName}")
    @Consumes({MediaType.APPLICATION_JSON})
    void addGenericAppointmentEvent(@PathParam("branchId") Integer branchId,
                                    @PathParam("appointmentId") Integer appointmentId,
                                    @PathParam("eventName") String eventName,
                                    Map<String, Object> parameters) throws QException;

    /**
     * The matrix parameters on the last segment are read through the UriInfo.
     */
    @GET
    @Path("/customers/identify")
    @Produces({MediaType.APPLICATION_JSON})
    List<GenericCustomer> identifyCustomers(@Context UriInfo uriInfo) throws QException;

    /**
     * The ids are repeated query parameters, as in /customers/fetch?ids=1&ids=2.
     */
    @GET
    @Path("/customers/fetch")
    @Produces({MediaType.APPLICATION_JSON})
    List<GenericCustomer> fetchCustomers(@QueryParam("ids") List<Long> ids) throws QException;

    /**
     * A request without the text parameter passes null as searchText.
     */
    @GET
    @Path("/customers/search")
    @Produces({MediaType.APPLICATION_JSON})
    List<GenericCustomer> searchCustomers(@QueryParam("text") String searchText) throws QException;

    /**
     * Lists the appointments of one customer, addressed by the same Long id as the other customer
     * paths.
     */
    @GET
    @Path("/customers/{customerId}/appointments")
    @Produces({MediaType.APPLICATION_JSON})
    List<Appointment> getAppointmentsForCustomer(@PathParam("customerId") Long customerId) throws QException;

    @GET
    @Path("/systemInformation")
    @Produces({MediaType.APPLICATION_JSON})
    SystemInformation getSystemInformation() throws QException;
}
