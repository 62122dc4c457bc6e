/*
 * Declares the JAX-RS resource mounted at /entrypoint. It looks up branches, entry points, service
 * points, services, outcomes and queues, creates visits and moves them to queues or to user or
 * service point pools, edits a visit's services, posts generic visit and staff events, and manages
 * user sessions, branch and global variables and customers. Ids mostly travel as path segments,
 * with branch ids as Integer and visit and customer ids as Long, and a JSON request body goes to
 * the unannotated parameter. A few methods add matrix parameters or take the whole UriInfo to read
 * filters, and failures are thrown as QException by the implementation.
 */
package com.raltarel.qp.api.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.UnservedServices;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.core.aaa.dto.Account;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.enunciate.jaxrs.TypeHint;
import org.codehaus.enunciate.modules.jersey.ExternallyManagedLifecycle;

/**
 * The implementing object is created and managed outside Jersey, as marked by this Enunciate
 * annotation.
 */
@ExternallyManagedLifecycle
@Path(EntryPointService.PATH)
public interface EntryPointService {
    String PATH = "/entrypoint";

    @GET
    @Path("/branches")
    @Produces({"application/json"})
    @TypeHint(TinyBranch.class)
    List<TinyBranch> getBranches()
        throws QException;

    @GET
    @Path("/branches/{branchId}")
    @Produces({"application/json"})
    BranchInformation getBranch(@PathParam("branchId") Integer branchId)
        throws QException;

    /**
     * Service points and entry points are both selected by a device type string taken from the
     * path; which types match is up to the implementation.
     */
    @GET
    @Path("/branches/{branchId}/servicePoints/deviceTypes/{deviceType}")
    @Produces({"application/json"})
    @TypeHint(ServicePoint.class)
    List<ServicePoint> getServicePointsByDeviceType(@PathParam("branchId") Integer branchId,
                                                    @PathParam("deviceType") String deviceType)
        throws QException;

    /**
     * getFullEntryPointsByDeviceType further down serves the /full sub-path of this same URI.
     */
    @GET
    @Path("/branches/{branchId}/entryPoints/deviceTypes/{deviceType}")
    @Produces({"application/json"})
    @TypeHint(EntryPoint.class)
    List<EntryPoint> getEntryPointsByDeviceType(@PathParam("branchId") Integer branchId,
                                                @PathParam("deviceType") String deviceType)
        throws QException;

    @GET
    @Path("/branches/{branchId}/entryPoints/{entryPointId}")
    @Produces({"application/json"})
    EntryPoint getEntryPoint(@PathParam("branchId") Integer branchId, @PathParam("entryPointId") Integer entryPointId)
        throws QException;

    @GET
    @Path("/branches/{branchId}/services")
    @Produces({"application/json"})
    @TypeHint(Service.class)
    List<Service> getServices(@PathParam("branchId") Integer branchId)
        throws QException;

    @GET
    @Path("/branches/{branchId}/services/{serviceId}")
    @Produces({"application/json"})
    Service getService(@PathParam("branchId") Integer branchId, @PathParam("serviceId") Integer serviceId)
        throws QException;

    /**
     * Outcomes can be requested here at service level or, with the next method, for one delivered
     * service under that service.
     */
    @GET
    @Path("/branches/{branchId}/services/{serviceId}/outcomes")
    @Produces({"application/json"})
    @TypeHint(Outcome.class)
    List<Outcome> getOutcomesForService(@PathParam("branchId") Integer branchId,
                                        @PathParam("serviceId") Integer serviceId)
        throws QException;

    @GET
    @Path("/branches/{branchId}/services/{serviceId}/deliveredServices/{deliveredServiceId}/outcomes")
    @Produces({"application/json"})
    @TypeHint(Outcome.class)
    List<Outcome> getOutcomesForDeliveredService(@PathParam("branchId") Integer branchId,
                                                 @PathParam("serviceId") Integer serviceId,
                                                 @PathParam("deliveredServiceId") Integer deliveredServiceId)
        throws QException;

    /**
     * The path segment is deliverableServices while the method and element type say
     * DeliveredService; clients must use the path spelling.
     */
    @GET
    @Path("/branches/{branchId}/services/{serviceId}/deliverableServices")
    @Produces({"application/json"})
    @TypeHint(DeliveredService.class)
    List<DeliveredService> getDeliveredServices(@PathParam("branchId") Integer branchId,
                                                @PathParam("serviceId") Integer serviceId)
        throws QException;

    @GET
    @Path("/branches/{branchId}/queues")
    @Produces({"application/json"})
    @TypeHint(TinyQueue.class)
    List<TinyQueue> getQueues(@PathParam("branchId") Integer branchId)
        throws QException;

    @GET
    @Path("/branches/{branchId}/queues/{queueId}")
    @Produces({"application/json"})
    TinyQueue getQueue(@PathParam("branchId") Integer branchId, @PathParam("queueId") Integer queueId)
        throws QException;

    @GET
    @Deprecated
    @Path("/branches/{branchId}/services/{serviceId}/queue")
    @Produces({"application/json"})
    TinyQueue getQueueForService(@PathParam("branchId") Integer branchId, @PathParam("serviceId") Integer serviceId)
        throws QException;

    /**
     * Returns brief visit entries; getFullVisitsInQueue serves the /full sub-path with complete
     * Visit objects.
     */
    @GET
    @Path("/branches/{branchId}/queues/{queueId}/visits")
    @Produces({"application/json"})
    @TypeHint(TinyVisitInQueue.class)
    List<TinyVisitInQueue> getVisitsInQueue(@PathParam("branchId") Integer branchId, @PathParam("queueId") Integer queueId)
        throws QException;

    /**
     * Creates a visit at an entry point from the VisitParameters body. sortPolicy is a matrix
     * parameter on the last segment, as in .../entryPoints/2/visits;sortPolicy=<value>, converted
     * to TransferSortPolicy by the runtime, and it is null when omitted.
     */
    @POST
    @Path("/branches/{branchId}/entryPoints/{entryPointId}/visits")
    @Produces({"application/json"})
    @Consumes({"application/json"})
    Visit createVisit(@PathParam("branchId") Integer branchId, @PathParam("entryPointId") Integer entryPointId,
                      VisitParameters parameters, @MatrixParam("sortPolicy") TransferSortPolicy sortPolicy)
        throws QException;

    /**
     * No user id is in the path, so the implementation works out which user to return from the
     * request itself.
     */
    @GET
    @Path("/user")
    @Produces({"application/json"})
    User getCurrentUser()
        throws QException;

    /**
     * onlyServicePoints is a matrix parameter kept as a String, as in
     * /branches/1/users;onlyServicePoints=<value>; it is null when omitted, and its meaning is
     * left to the implementation.
     */
    @GET
    @Path("/branches/{branchId}/users")
    @Produces({"application/json"})
    @TypeHint(User.class)
    List<User> getLoggedInUsers(@PathParam("branchId") Integer branchId,
                                @MatrixParam("onlyServicePoints") String onlyServicePoints)
        throws QException;

    @PUT
    @Path("/logout")
    @Produces({"application/json"})
    UserStatus logout()
        throws QException;

    /**
     * Only the branch is in the path here, so the BranchVariable in the body names the variable to
     * set.
     */
    @PUT
    @Path("/branches/{branchId}/variables")
    @Consumes({"application/json"})
    void setBranchVariable(@PathParam("branchId") Integer branchId, BranchVariable variable)
        throws QException;

    @GET
    @Path("/branches/{branchId}/variables/{name}")
    @Produces({"application/json"})
    BranchVariable getBranchVariable(@PathParam("branchId") Integer branchId,
                                     @PathParam("name") String name)
        throws QException;

    /**
     * Deletes one branch variable by name; the void return gives 204.
     */
    @DELETE
    @Path("/branches/{branchId}/variables/{name}")
    @Produces({"application/json"})
    void deleteBranchVariable(@PathParam("branchId") Integer branchId,
                              @PathParam("name") String name)
        throws QException;

    @GET
    @Path("/branches/{branchId}/variables")
    @Produces({"application/json"})
    @TypeHint(BranchVariable.class)
    List<BranchVariable> getBranchVariables(@PathParam("branchId") Integer branchId)
        throws QException;

    /**
     * The three transfer methods share one shape: a PUT to the target's visits collection with a
     * TransferParams body, where the target is a service point pool, a user pool or a queue. No
     * visit id appears in the path.
     */
    @PUT
    @Path("/branches/{branchId}/servicePoints/{servicePointId}/visits")
    @Consumes({"application/json"})
    void transferVisitToServicePointPool(@PathParam("branchId") Integer branchId,
                                         @PathParam("servicePointId") Integer servicePointId,
                                         TransferParams transferParams)
        throws QException;

    /**
     * userId is an Integer here, while the session and staff event methods address users by
     * userName.
     */
    @PUT
    @Path("/branches/{branchId}/users/{userId}/visits")
    @Consumes({"application/json"})
    void transferVisitToUserPool(@PathParam("branchId") Integer branchId, @PathParam("userId") Integer userId,
                                 TransferParams transferParams)
        throws QException;

    @PUT
    @Path("/branches/{branchId}/queues/{queueId}/visits")
    @Consumes({"application/json"})
    void transferVisitToQueue(@PathParam("branchId") Integer branchId, @PathParam("queueId") Integer queueId,
                              TransferParams transferParams)
        throws QException;

    /**
     * Removing a visit needs the entry point as well as the branch and the Long visit id.
     */
    @DELETE
    @Path("/branches/{branchId}/entryPoints/{entryPointId}/visits/{visitId}")
    void removeVisit(@PathParam("branchId") Integer branchId, @PathParam("entryPointId") Integer entryPointId,
                     @PathParam("visitId") Long visitId)
        throws QException;

    @GET
    @Path("/variables/{name}")
    @Produces({"application/json"})
    GlobalVariable getGlobalVariable(@PathParam("name") String name)
        throws QException;

    @PUT
    @Path("/variables")
    @Consumes({"application/json"})
    void setGlobalVariable(GlobalVariable variable)
        throws QException;

    @GET
    @Path("/variables")
    @Produces({"application/json"})
    @TypeHint(GlobalVariable.class)
    List<GlobalVariable> getGlobalVariables()
        throws QException;

    @DELETE
    @Path("/variables/{name}")
    @Produces({"application/json"})
    void deleteGlobalVariable(@PathParam("name") String name)
        throws QException;

    @POST
    @Path("/customers")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    GenericCustomer createCustomer(GenericCustomer customer)
        throws QException;

    @PUT
    @Path("/customers/{customerId}")
    @Consumes({MediaType.APPLICATION_JSON})
    void updateCustomer(@PathParam("customerId") Long customerId, GenericCustomer customer)
        throws QException;

    @DELETE
    @Path("/customers/{customerId}")
    void deleteCustomer(@PathParam("customerId") Long customerId)
        throws QException;

    /**
     * Only this Long variant is mapped to HTTP; the Integer overload below has no resource
     * annotations and can be called from Java only.
     */
    @GET
    @Path("/customers/{customerId}")
    @Produces({MediaType.APPLICATION_JSON})
    GenericCustomer getCustomer(@PathParam("customerId") Long customerId)
        throws QException;

    /**
     * The same customer read for callers holding an Integer id.
     */
    GenericCustomer getCustomer(Integer customerId)
        throws QException;

    /**
     * Filters come from the request URI via UriInfo and are parsed by the implementation.
     */
    @GET
    @Path("/customers")
    @Produces({MediaType.APPLICATION_JSON})
    @TypeHint(GenericCustomer.class)
    List<GenericCustomer> findCustomers(@Context UriInfo uriInfo) throws QException;

    /**
     * Searches visits within one branch; the branch comes from the path and the other filters from
     * the UriInfo.
     */
    @GET
    @Path("/branches/{branchId}/visits")
    @TypeHint(TinyVisit.class)
    @Produces({MediaType.APPLICATION_JSON})
    List<TinyVisit> findVisits(@PathParam("branchId") Integer branchId, @Context UriInfo uriInfo)
        throws QException;

    /**
     * Returns the full Visit, whereas findVisits returns TinyVisit entries.
     */
    @GET
    @Path("/branches/{branchId}/visits/{visitId}")
    @Produces({MediaType.APPLICATION_JSON})
    Visit getVisit(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId)
        throws QException;

    /**
     * Session start and end share this path and differ only in verb, PUT to start and DELETE to
     * end; the user is named by userName, not by a numeric id.
     */
    @PUT
    @Path("/branches/{branchId}/users/{userName}")
    @Produces({MediaType.APPLICATION_JSON})
    void startUserSession(@PathParam("branchId") Integer branchId, @PathParam("userName") String userName)
        throws QException;

    @DELETE
    @Path("/branches/{branchId}/users/{userName}")
    @Produces({MediaType.APPLICATION_JSON})
    void endUserSession(@PathParam("branchId") Integer branchId, @PathParam("userName") String userName)
        throws QException;

    @GET
    @Path("/systemInformation")
    @Produces({"application/json"})
    SystemInformation getSystemInformation()
        throws QException;

    @GET
    @Path("/branches/{branchId}/entryPoints/deviceTypes/{deviceType}/full")
    @Produces({"application/json"})
    @TypeHint(EntryPoint.class)
    List<EntryPoint> getFullEntryPointsByDeviceType(@PathParam("branchId") Integer branchId,
                                                    @PathParam("deviceType") String deviceType)
        throws QException;

    @GET
    @Path("/branches/{branchId}/queues/{queueId}/visits/full")
    @Produces({"application/json"})
    @TypeHint(Visit.class)
    List<Visit> getFullVisitsInQueue(@PathParam("branchId") Integer branchId, @PathParam("queueId") Integer queueId)
        throws QException;

    /**
     * The path marks the result as service points valid for a service point pool transfer, the
     * kind of target that transferVisitToServicePointPool takes.
     */
    @GET
    @Path("/branches/{branchId}/servicePoints/validForServicePointPoolTransfer")
    @Produces({"application/json"})
    @TypeHint(ServicePoint.class)
    List<ServicePoint> getServicePointsValidForServicePointPoolTransfer(@PathParam("branchId") Integer branchId)
        throws QException;

    /**
     * The counterpart for user pool transfers: users logged in to a service point, matching the
     * target of transferVisitToUserPool.
     */
    @GET
    @Path("/branches/{branchId}/users/validForUserPoolTransfer")
    @Produces({"application/json"})
    @TypeHint(User.class)
    List<User> getUserLoggedInToServicePointValidForUserPoolTransfer(@PathParam("branchId") Integer branchId)
        throws QException;

    /**
     * Attaches an existing customer, by Long id, to a visit addressed through its entry point; the
     * response carries the resulting UserStatus.
     */
    @PUT
    @Path("/branches/{branchId}/entryPoints/{entryPointId}/visits/{visitId}/customers/{customerId}")
    @Produces({"application/json"})
    UserStatus addCustomerToQueuedVisit(@PathParam("branchId") Integer branchId,
                                        @PathParam("entryPointId") Integer entryPointId,
                                        @PathParam("visitId") Long visitId, @PathParam("customerId") Long customerId)
        throws QException;

    /**
     * addService takes the Integer id of a branch service, while removeService takes a Long
     * visitServiceId rather than a service id, so the two ids are not interchangeable.
     */
    @POST
    @Path("/branches/{branchId}/visits/{visitId}/services/{serviceId}")
    @Produces({"application/json"})
    UserStatus addService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
                          @PathParam("serviceId") Integer serviceId)
        throws QException;

    @DELETE
    @Path("/branches/{branchId}/visits/{visitId}/services/{visitServiceId}")
    @Produces({"application/json"})
    UserStatus removeService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
                             @PathParam("visitServiceId") Long visitServiceId)
        throws QException;

    /**
     * Makes the given service the visit's current one through a PUT on the /current sub-resource,
     * returning the resulting UserStatus.
     */
    @PUT
    @Path("/branches/{branchId}/visits/{visitId}/services/{serviceId}/current")
    @Produces({"application/json"})
    UserStatus changeCurrentService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
                                    @PathParam("serviceId") Integer serviceId)
        throws QException;

    /**
     * The UnservedServices body carries the order to apply; the reply is the UserStatus after
     * sorting.
     */
    @PUT
    @Path("/branches/{branchId}/visits/{visitId}/unservedServices")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    UserStatus sortUnservedService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
                                   UnservedServices unservedServices)
        throws QException;

    /**
     * Two overloads post a generic visit event, this one under an entry point and the next
     * directly under the branch. The body is a JSON object of string keys to string values, unlike
     * the Map<String, Object> taken by the appointment event endpoint.
     */
    @POST
    @Path("/branches/{branchId}/entryPoints/{entryPointId}/visits/{visitId}/events/{eventName}")
    @Consumes({"application/json"})
    void addGenericVisitEvent(@PathParam("branchId") Integer branchId, @PathParam("entryPointId") Integer entryPointId,
                              @PathParam("visitId") Long visitId, @PathParam("eventName") String eventName,
                              Map<String, String> parameters)
        throws QException;

    @POST
    @Path("/branches/{branchId}/visits/{visitId}/events/{eventName}")
    @Consumes({"application/json"})
    void addGenericVisitEvent(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
                              @PathParam("eventName") String eventName, Map<String, String> parameters)
        throws QException;

    /**
     * Staff events are keyed by userName within a branch and take the same string map body.
     */
    @POST
    @Path("/branches/{branchId}/users/{userName}/events/{eventName}")
    @Consumes({"application/json"})
    void addGenericStaffEvent(@PathParam("branchId") Integer branchId, @PathParam("userName") String userName,
                              @PathParam("eventName") String eventName, Map<String, String> parameters)
        throws QException;

    /**
     * searchText is null when the text query parameter is missing.
     */
    @GET
    @Path("/customers/search")
    @Produces({MediaType.APPLICATION_JSON})
    @TypeHint(GenericCustomer.class)
    List<GenericCustomer> searchCustomers(@QueryParam("text") String searchText)
        throws QException;

    @GET
    @Path("/customers/{customerId}/appointments")
    @Produces({MediaType.APPLICATION_JSON})
    @TypeHint(Appointment.class)
    List<Appointment> getAppointmentsForCustomer(@PathParam("customerId") Long customerId)
        throws QException;

    /**
     * Returns the Account type from core.aaa.dto, not the connectors DTO of the same simple name
     * that AAAService.authenticate returns.
     */
    @GET
    @Path("/account")
    @Produces({MediaType.APPLICATION_JSON})
    Account getCurrentAccount()
        throws QException;
}
