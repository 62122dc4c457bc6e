/*
 * Declares the /entrypoint JAX-RS contract for creating and handling visits. It covers listing
 * branches, entry and service points by device type, services with their outcomes and deliverable
 * services, and queues with the visits in them, then creating, transferring and removing visits.
 * It also covers branch and global variables, customers, logged-in users, user sessions and system
 * information, all as JSON. Most paths start from a branch id and descend into that branch's
 * resources. Every method declares QException, which QExceptionMapper, a provider for all
 * exceptions, turns into an HTTP status with error headers.
 */
package com.raltarel.qp.api.connectors.rest;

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
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;

import java.util.List;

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
import javax.ws.rs.core.UriInfo;

import org.codehaus.enunciate.jaxrs.TypeHint;
import org.codehaus.enunciate.modules.jersey.ExternallyManagedLifecycle;

@Path(value = EntryPointService.PATH)
@ExternallyManagedLifecycle
public interface EntryPointService {

  /**
   * Prefixed to each method path, so getQueues answers GET /entrypoint/branches/5/queues.
   */
  String PATH = "/entrypoint";

  @GET
  @Produces({"application/json"})
  @Path("/branches")
  @TypeHint(TinyBranch.class)
  public List<TinyBranch> getBranches() throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}")
  public TinyBranch getBranch(@PathParam("branchId") Integer branchId) throws QException;

  /**
   * deviceType is a free String segment after the literal deviceTypes segment;
   * getEntryPointsByDeviceType uses the same layout under entryPoints.
   */
  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/servicePoints/deviceTypes/{deviceType}")
  @TypeHint(ServicePoint.class)
  public List<ServicePoint> getServicePointsByDeviceType(@PathParam("branchId") Integer branchId,
      @PathParam("deviceType") String deviceType) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/entryPoints/deviceTypes/{deviceType}")
  @TypeHint(EntryPoint.class)
  public List<EntryPoint> getEntryPointsByDeviceType(@PathParam("branchId") Integer branchId,
      @PathParam("deviceType") String deviceType) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/entryPoints/{entryPointId}")
  public EntryPoint getEntryPoint(@PathParam("branchId") Integer branchId, @PathParam("entryPointId") Integer entryPointId)
      throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/services")
  @TypeHint(Service.class)
  public List<Service> getServices(@PathParam("branchId") Integer branchId) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/services/{serviceId}")
  public Service getService(@PathParam("branchId") Integer branchId, @PathParam("serviceId") Integer serviceId)
      throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/services/{serviceId}/outcomes")
  @TypeHint(Outcome.class)
  public List<Outcome> getOutcomesForService(@PathParam("branchId") Integer branchId,
      @PathParam("serviceId") Integer serviceId) throws QException;

  /**
   * Returns the same Outcome elements as getOutcomesForService but is scoped one level deeper by a
   * delivered service id.
   */
  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/services/{serviceId}/deliveredServices/{deliveredServiceId}/outcomes")
  @TypeHint(Outcome.class)
  public List<Outcome> getOutcomesForDeliveredService(@PathParam("branchId") Integer branchId,
      @PathParam("serviceId") Integer serviceId, @PathParam("deliveredServiceId") Integer 
      deliveredServiceId)
      throws QException;

  /**
   * The path segment is spelled deliverableServices, while the method and element type say
   * DeliveredService; clients must use the path spelling.
   */
  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/services/{serviceId}/deliverableServices")
  @TypeHint(DeliveredService.class)
  public List<DeliveredService> getDeliveredServices(@PathParam("branchId") Integer branchId,
      @PathParam("serviceId") Integer serviceId) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/queues")
  @TypeHint(TinyQueue.class)
  public List<TinyQueue> getQueues(@PathParam("branchId") Integer branchId) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/queues/{queueId}")
  public TinyQueue getQueue(@PathParam("branchId") Integer branchId, @PathParam("queueId") Integer queueId)
      throws QException;

  /**
   * The singular /queue under a service returns one queue and is separate from the branch-wide
   * /queues list.
   */
  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/services/{serviceId}/queue")
  public TinyQueue getQueueForService(@PathParam("branchId") Integer branchId,
      @PathParam("serviceId") Integer serviceId) throws QException;

  /**
   * Shares its path with transferVisitToQueue: GET here lists visits, and a PUT with
   * TransferParams reaches that method.
   */
  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/queues/{queueId}/visits")
  @TypeHint(TinyVisit.class)
  public List<TinyVisit> getVisitsInQueue(@PathParam("branchId") Integer branchId, @PathParam("queueId") Integer queueId)
      throws QException;

  /**
   * The visit data comes in the JSON body, while sortPolicy is a matrix parameter on the last
   * segment, as in .../entryPoints/2/visits;sortPolicy=x. It is null when omitted; JAX-RS converts
   * the text to TransferSortPolicy and answers a value it cannot convert as not found.
   */
  @POST
  @Consumes({"application/json"})
  @Produces({"application/json"})
  @Path("/branches/{branchId}/entryPoints/{entryPointId}/visits")
  public Visit createVisit(
      @PathParam("branchId") Integer branchId, 
      @PathParam("entryPointId") Integer entryPointId, 
      VisitParameters visitParameters, 
      @MatrixParam("sortPolicy") TransferSortPolicy sortPolicy)
      throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/user")
  public User getCurrentUser() throws QException;

  /**
   * onlyServicePoints is a matrix parameter kept as raw text, null when omitted;
   * .../users;onlyServicePoints=true passes the string true unparsed.
   */
  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/users")
  @TypeHint(User.class)
  public List<User> getLoggedInUsers(@PathParam("branchId") Integer branchId, 
      @MatrixParam("onlyServicePoints") String onlyServicePoints)
      throws QException;

  @PUT
  @Produces({"application/json"})
  @Path("/logout")
  public UserStatus logout() throws QException;

  /**
   * PUT and GET share /branches/{branchId}/variables: PUT sets one variable from the body and GET
   * lists them all, while the single read and delete add a name segment.
   */
  @PUT
  @Consumes({"application/json"})
  @Path("/branches/{branchId}/variables")
  public void setBranchVariable(@PathParam("branchId") Integer branchId, BranchVariable branchVariable)
      throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/variables/{name}")
  public BranchVariable getBranchVariable(@PathParam("branchId") Integer branchId, @PathParam("name") String name)
      throws QException;

  @DELETE
  @Produces({"application/json"})
  @Path("/branches/{branchId}/variables/{name}")
  public void deleteBranchVariable(@PathParam("branchId") Integer branchId, @PathParam("name") String name)
      throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/variables")
  @TypeHint(BranchVariable.class)
  public List<BranchVariable> getBranchVariables(@PathParam("branchId") Integer branchId) throws QException;

  /**
   * All three transfer targets use the same shape, a PUT on the target's visits collection with
   * TransferParams in the body; only the servicePoints, users or queues segment differs.
   */
  @PUT
  @Consumes("application/json")
  @Path("/branches/{branchId}/servicePoints/{servicePointId}/visits")
  public void transferVisitToServicePointPool(
      @PathParam("branchId") Integer branchId, 
      @PathParam("servicePointId") Integer servicePointId, 
      TransferParams transferParams)
      throws QException;

  /**
   * userId is an Integer here, while the session methods use userName in the same position; the
   * extra visits segment keeps /branches/1/users/5/visits from matching those.
   */
  @PUT
  @Consumes("application/json")
  @Path("/branches/{branchId}/users/{userId}/visits")
  public void transferVisitToUserPool(
      @PathParam("branchId") Integer branchId,
      @PathParam("userId") Integer userId,
      TransferParams transferParams)
      throws QException;

  @PUT
  @Consumes("application/json")
  @Path("/branches/{branchId}/queues/{queueId}/visits")
  public void transferVisitToQueue(
      @PathParam("branchId") Integer branchId,
      @PathParam("queueId") Integer queueId, 
      TransferParams transferParams)
      throws QException;

  /**
   * visitId is a Long, unlike the Integer ids elsewhere, and the path nests the visit under a
   * branch and an entry point.
   */
  @DELETE
  @Path("/branches/{branchId}/entryPoints/{entryPointId}/visits/{visitId}")
  public void removeVisit(
      @PathParam("branchId") Integer branchId, 
      @PathParam("entryPointId") Integer entryPointId,
      @PathParam("visitId") Long visitId)
      throws QException;

  /**
   * Global variables use /variables with no branch prefix and mirror the branch-scoped variable
   * methods.
   */
  @GET
  @Produces({"application/json"})
  @Path("/variables/{name}")
  public GlobalVariable getGlobalVariable(@PathParam("name") String name) throws QException;

  /**
   * Takes the whole variable in the body with no name segment in the path, as setBranchVariable
   * does.
   */
  @PUT
  @Consumes({"application/json"})
  @Path("/variables")
  public void setGlobalVariable(GlobalVariable globalVariable) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/variables")
  @TypeHint(GlobalVariable.class)
  public List<GlobalVariable> getGlobalVariables() throws QException;

  @DELETE
  @Produces({"application/json"})
  @Path("/variables/{name}")
  public void deleteGlobalVariable(@PathParam("name") String name) throws QException;

  /**
   * These customer methods have the same signatures and relative paths as the customer methods in
   * AppointmentService, here under /entrypoint/customers.
   */
  @POST
  @Consumes("application/json")
  @Produces("application/json")
  @Path("/customers")
  public GenericCustomer createCustomer(GenericCustomer customer) throws QException;

  @PUT
  @Consumes("application/json")
  @Path("/customers/{customerId}")
  public void updateCustomer(@PathParam("customerId") Integer customerId, GenericCustomer customer)
      throws QException;

  @DELETE
  @Path("/customers/{customerId}")
  public void deleteCustomer(@PathParam("customerId") Integer customerId) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/customers/{customerId}")
  public GenericCustomer getCustomer(@PathParam("customerId") Integer customerId) throws QException;

  @GET
  @Produces({"application/json"})
  @Path("/customers")
  @TypeHint(GenericCustomer.class)
  public List<GenericCustomer> findCustomers(@Context UriInfo uriInfo) throws QException;

  /**
   * Binds the branch id from the path and receives the full request URI, so any filters come from
   * query parameters read by the implementation.
   */
  @GET
  @Produces({"application/json"})
  @Path("/branches/{branchId}/visits")
  @TypeHint(TinyVisit.class)
  public List<TinyVisit> findVisits(@PathParam("branchId") Integer branchId, @Context UriInfo uriInfo)
      throws QException;

  /**
   * PUT and DELETE on the same user-name path start and end a session, so the verb alone selects
   * the action; both return void and answer 204.
   */
  @PUT
  @Produces({"application/json"})
  @Path("/branches/{branchId}/users/{userName}")
  public void startUserSession(@PathParam("branchId") Integer branchId, @PathParam("userName") String userName)
      throws QException;

  @DELETE
  @Produces({"application/json"})
  @Path("/branches/{branchId}/users/{userName}")
  public void endUserSession(@PathParam("branchId") Integer branchId, @PathParam("userName") String userName)
      throws QException;

  /**
   * A top-level GET with no parameters that returns a single SystemInformation object.
   */
  @GET
  @Produces({"application/json"})
  @Path("/systemInformation")
  public SystemInformation getSystemInformation() throws QException;
}
