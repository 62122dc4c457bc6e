/*
 * Declares the JAX-RS resource contract under /widgetconnector: read, create, transfer and update
 * operations for branches, queues, services, visits, entry points, appointments, customers, global
 * and branch variables, and unit commands. Path segments bind through @PathParam. The single
 * unannotated parameter is the JSON request body. Search operations take UriInfo so the
 * implementation can read the full request URI. Because the interface extends
 * SurfaceApplicationAccessOnly, an implementation is a target that
 * LocalhostAccessCheckInterceptor.check gates by remote address before any method runs.
 */
package com.raltarel.qp.jiql.core.connectors.internal;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.Command;
import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.PresentationPoint;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.Result;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.ServicePointData;
import com.raltarel.qp.api.connectors.dto.ServicePointStatus;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyUnit;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitData;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

/**
 * REST API for widgets. The matrix parameter sortPolicy tells how a created
 * visit shall be sorted, using the TransferSortPolicy enumeration.
 */
@Path(value = WidgetConnector.PATH)
public interface WidgetConnector extends SurfaceApplicationAccessOnly {

    public static final String PATH = "/widgetconnector";

    @Path("/branches")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<TinyBranch> getBranches() throws QException;

    /**
     * branchId must convert to Integer; under JAX-RS, a path segment that fails conversion yields
     * 404 before the method is called.
     */
    @Path("/branches/{branchId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    BranchInformation getBranch(@PathParam("branchId") final Integer branchId) throws QException;

    @Path("/branches/{branchId}/queues")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<TinyQueue> getQueues(@PathParam("branchId") final Integer branchId) throws QException;

    /**
     * Same template as getVisitsInQueue and transferVisitToQueue minus the trailing /visits
     * segment.
     */
    @Path("/branches/{branchId}/queues/{queueId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    TinyQueue getQueue(@PathParam("branchId") final Integer branchId,
            @PathParam("queueId") final Integer queueId) throws QException;

    /**
     * Differs from getService only by the trailing /queue segment, which selects the queue a
     * service is served from.
     */
    @Path("/branches/{branchId}/services/{serviceId}/queue")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    TinyQueue getQueueForService(@PathParam("branchId") final Integer branchId,
            @PathParam("serviceId") final Integer serviceId) throws QException;

    @Path("/branches/{branchId}/services/{serviceId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Service getService(@PathParam("branchId") final Integer branchId,
            @PathParam("serviceId") final Integer serviceId) throws QException;

    @Path("/branches/{branchId}/services")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<Service> getServices(@PathParam("branchId") final Integer branchId) throws QException;

    /**
     * sortPolicy is a matrix parameter, written as ";sortPolicy=<constant>" on the path, with
     * constants from TransferSortPolicy. When it is absent, the parameter is null. The request
     * body maps to VisitParameters.
     */
    @Path("/entryPoints/{unitId}/visits")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    Visit createVisitByEntryPointId(
            @PathParam("unitId") final String unitId,
            final VisitParameters visitParameters,
            @MatrixParam("sortPolicy")final TransferSortPolicy sortPolicy
    ) throws QException;

    /**
     * Same parameters and body as createVisitByEntryPointId, but the unitId is matched under
     * /units.
     */
    @Path("/units/{unitId}/visits")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    Visit createVisitByUnitId(
            @PathParam("unitId") final String unitId,
            final VisitParameters visitParameters,
            @MatrixParam("sortPolicy") final TransferSortPolicy sortPolicy
    ) throws QException;

    /**
     * Creates a new visit at an entry point.
     * 
     * @return The newly created visit.
     * @deprecated Use a POST on /entryPoints/{unitId}/visits instead
     */
    @Path("/branches/{branchId}/entryPoints/{entryPointId}/visits")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    Visit createVisit(@PathParam("branchId") final Integer branchId,
            @PathParam("entryPointId") final Integer entryPointId, final VisitParameters visitParameters)
            throws QException;

    /**
     * deviceType is an arbitrary string segment, so matching against device types happens in the
     * implementation.
     */
    @Path("/branches/{branchId}/servicePoints/deviceTypes/{deviceType}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<ServicePoint> getServicePointsByDeviceType(@PathParam("branchId") final Integer branchId, @PathParam("deviceType") final String deviceType) throws QException;

    /**
     * GET on the same /entryPoints/{unitId} prefix whose /visits child is used for creation by
     * POST.
     */
    @Path("/entryPoints/{unitId}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    EntryPoint getEntryPointByUnitId(@PathParam("unitId") final String unitId) throws QException;

    /**
     * Get an entry point based on the branch ID and entry point ID
     * 
     * @param branchId     The id of the branch the entry point is located in
     * @param entryPointId The ID of the entry point
     * @return The entry point
     * @deprecated
     */
    @Path("/branches/{branchId}/entryPoints/{entryPointId}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    EntryPoint getEntryPoint(@PathParam("branchId") final Integer branchId, @PathParam("entryPointId") final Integer entryPointId) throws QException;

    /**
     * onlyServicePoints arrives as a raw String matrix parameter, and is null when omitted;
     * interpreting it is up to the implementation.
     */
    @Path("/branches/{branchId}/users")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    List<User> getLoggedInUsers(@PathParam("branchId") final Integer branchId, @MatrixParam("onlyServicePoints") final String onlyServicePoints) throws QException;

    /**
     * The same URI as transferVisitToQueue; JAX-RS tells them apart by HTTP method, GET here and
     * PUT there.
     */
    @Path("/branches/{branchId}/queues/{queueId}/visits")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<TinyVisitInQueue> getVisitsInQueue(@PathParam("branchId") final Integer branchId,
            @PathParam("queueId") final Integer queueId) throws QException;

    /**
     * Filters come from the request URI through UriInfo rather than declared parameters, so the
     * accepted criteria are defined by the implementation.
     */
    @Path("/branches/{branchId}/visits")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    List<TinyVisit> findVisits(@PathParam("branchId") final Integer branchId, @Context final UriInfo uriInfo) throws QException;

    /**
     * PUT with a TransferParams body and a void return, which JAX-RS answers as 204 No Content.
     */
    @Path("/branches/{branchId}/servicePoints/{servicePointId}/visits")
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    void transferVisitToServicePointPool(
            @PathParam("branchId") final Integer branchId,
            @PathParam("servicePointId") final Integer servicePointId,
            final TransferParams transferParams) throws QException;

    /**
     * Same shape as the service-point transfer, but the target pool is addressed by userId.
     */
    @Path("/branches/{branchId}/users/{userId}/visits")
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    void transferVisitToUserPool(
            @PathParam("branchId") final Integer branchId,
            @PathParam("userId") final Integer userId,
            final TransferParams transferParams) throws QException;

    /**
     * Parameters lack final here, which has no effect on binding.
     */
    @Path("/branches/{branchId}/queues/{queueId}/visits")
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    void transferVisitToQueue(
            @PathParam("branchId") Integer branchId,
            @PathParam("queueId") Integer queueId,
            TransferParams transferParams) throws QException;

    /**
     * The REST segment is displayPoints while the result type is PresentationPoint.
     */
    @Path("/branches/{branchId}/displayPoints/deviceTypes/{deviceType}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<PresentationPoint> getPresentationPointsByDeviceType(
            @PathParam("branchId") Integer branchId,
            @PathParam("deviceType") String deviceType) throws QException;

    /**
     * unitId is a String here, unlike the Long unitId of handleUnitCommand.
     */
    @Path("/branches/{branchId}/positionalDisplays/{unitId}/status")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    ServicePointStatus getServicePointStatusForDisplay(@PathParam("branchId") Integer branchId,
                                                       @PathParam("unitId") String unitId) throws QException;

    /**
     * The {branch} template name, not the Java parameter name, is what binds branchId.
     */
    @Path("/mi/branches/{branch}/queues")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<Queue> getQueueData(@PathParam("branch") Integer branchId) throws QException;

    /**
     * Unlike the other operations, this one declares no QException. The {visit} segment is bound
     * to the parameter named visitId.
     */
    @Path("/mi/visits/{visit}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    void removeTicketFromQueue(@PathParam("visit") Integer visitId);

    /**
     * The {queue} segment binds to queueTemplateOrigId, so the value is read as that id, not as
     * the queueId used elsewhere.
     */
    @Path("/mi/branches/{branch}/queues/{queue}/visits")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<VisitData> getVisitData(@PathParam("branch") Integer branchId,
            @PathParam("queue") Integer queueTemplateOrigId) throws QException;

    /**
     * Third /mi endpoint keyed by {branch}; returns per-service-point data for the branch.
     */
    @Path("/mi/branches/{branch}/servicePoints")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<ServicePointData> getServicePointData(@PathParam("branch") Integer branchId) throws QException;

    /**
     * Path matching is case-sensitive, and this template spells servicepoints in lower case, so it
     * never collides with the servicePoints routes above. servicePointId is a Long here, unlike
     * the Integer used in the other routes.
     */
    @Path("/branches/{branch}/servicepoints/{servicepoint}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<User> getCurrentLoggedInUsers(
            @PathParam("branch") final Integer branchId,
            @PathParam("servicepoint") final Long servicePointId) throws QException;

    /**
     * Lists appointments scoped to one branch.
     */
    @Path("/branches/{branchId}/appointments")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<Appointment> getAppointmentsForBranch(@PathParam("branchId") Integer branchId) throws QException;

    /**
     * Both segments must convert to Integer.
     */
    @Path("/branches/{branchId}/appointments/{appointmentId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Appointment getAppointmentForBranch(@PathParam("branchId") Integer branchId,
            @PathParam("appointmentId") Integer appointmentId) throws QException;

    /**
     * externalId is a free-form String, so any single segment matches.
     */
    @Path("/appointments/external/{externalId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Appointment getAppointmentByExternalId(@PathParam("externalId") String externalId) throws QException;

    /**
     * Like findVisits, the criteria are read from the URI by the implementation.
     */
    @Path("/appointments")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<Appointment> findAppointments(@Context UriInfo uriInfo) throws QException;

    /**
     * Uses the singular /appointment prefix, so these customer routes are distinct from
     * /customers.
     */
    @Path("/appointment/customers/{customerId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    GenericCustomer getAppointmentCustomer(@PathParam("customerId") Long customerId) throws QException;

    /**
     * Search counterpart of getAppointmentCustomer, with criteria taken from UriInfo.
     */
    @Path("/appointment/customers")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<GenericCustomer> findAppointmentCustomers(@Context UriInfo uriInfo) throws QException;

    /**
     * Shares its URI with updateCustomer and is separated from it only by GET versus PUT.
     */
    @Path("/customers/{customerId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    GenericCustomer getCustomer(@PathParam("customerId") Long customerId) throws QException;

    /**
     * Search by URI criteria, returning generic customers.
     */
    @Path("/customers")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<GenericCustomer> findCustomers(@Context UriInfo uriInfo) throws QException;

    /**
     * customerId from the path and a GenericCustomer body; no response body is returned.
     */
    @Path("/customers/{customerId}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    void updateCustomer(@PathParam("customerId") Long customerId, GenericCustomer genericCustomer) throws QException;

    /**
     * GET and DELETE share /variables/{name}, and the name segment is the only key.
     */
    @Path("/variables/{name}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    GlobalVariable getGlobalVariable(@PathParam("name") String name) throws QException;

    /**
     * PUT on the collection path with the whole variable in the body; no name appears in the URI.
     */
    @Path("/variables")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    void setGlobalVariable(GlobalVariable variable) throws QException;

    /**
     * GET on the same path as setGlobalVariable returns every global variable.
     */
    @Path("/variables")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<GlobalVariable> getGlobalVariables() throws QException;

    @Path("/variables/{name}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    void deleteGlobalVariable(@PathParam("name") String name) throws QException;

    /**
     * Branch-scoped counterpart of getGlobalVariable, keyed by branchId and name.
     */
    @Path("/branches/{branchId}/variables/{name}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    BranchVariable getBranchVariable(@PathParam("branchId") Integer branchId, @PathParam("name") String name) throws QException;

    /**
     * As with global variables, the variable travels in the body and only the branch is in the
     * path.
     */
    @Path("/branches/{branchId}/variables")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    void setBranchVariable(@PathParam("branchId") Integer branchId, BranchVariable variable) throws QException;

    /**
     * Lists the variables of one branch.
     */
    @Path("/branches/{branchId}/variables")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<BranchVariable> getBranchVariables(@PathParam("branchId") Integer branchId) throws QException;

    /**
     * Deletes one branch variable by name.
     */
    @Path("/branches/{branchId}/variables/{name}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    void deleteBranchVariable(@PathParam("branchId") Integer branchId, @PathParam("name") String name) throws QException;

    /**
     * visitId is a Long here, while branch ids stay Integer.
     */
    @Path("/branches/{branchId}/visits/{visitId}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    Visit getVisit(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId) throws QException;

    /**
     * The JSON object body maps to Map<String, String>, so values must be strings. The updated
     * Visit is returned.
     */
    @Path("/branches/{branchId}/visits/{visitId}/parameters")
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    Visit updateVisitParameters(
            @PathParam("branchId") Integer branchId,
            @PathParam("visitId") Long visitId,
            Map<String, String> parameters) throws QException;

    /**
     * Java parameter order differs from the template order; binding is by name, so order has no
     * effect. POST with no request body.
     */
    @Path("/branches/{branchId}/servicePoints/{servicePointId}/visits/{visitId}/marks/name/{markName}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    UserStatus addMarkByName(
            @PathParam("branchId") Integer branchId,
            @PathParam("visitId") Long visitId,
            @PathParam("markName") String markName,
            @PathParam("servicePointId") Integer servicePointId
            ) throws QException;

    /**
     * Lists the units of a branch as TinyUnit summaries.
     */
    @Path("/branches/{branchId}/units")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    List<TinyUnit> getUnits(
            @PathParam("branchId") Integer branchId
    ) throws QException;

    /**
     * The Command body is sent to the unit addressed by a numeric unitId, and the outcome comes
     * back as a Result.
     */
    @Path("/unitCommand/{unitId}")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    Result handleUnitCommand(@PathParam("unitId") Long unitId, Command command) throws QException;
    
    /**
     * eventName is taken from the path and eventParameters from a JSON object body of string
     * pairs; void, so the answer is 204 No Content.
     */
    @Path("/branches/{branchId}/entryPoints/{entryPointId}/visits/{visitId}/events/{eventName}")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    void addGenericVisitEvent(
            @PathParam("branchId") Integer branchId,
            @PathParam("entryPointId") Integer entryPointId,
            @PathParam("visitId") Long visitId,
            @PathParam("eventName") String eventName,
            Map<String, String> eventParameters) throws QException;

}
