package com.raltarel.qp.api.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.Journey;
import com.raltarel.qp.api.connectors.dto.Mark;
import com.raltarel.qp.api.connectors.dto.MarkType;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServiceConfiguration;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.UnservedServices;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Variable;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitEvent;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.api.connectors.dto.WorkProfileConfiguration;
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

/**
 * Ids are bound to Integer or Long path parameters, and a segment that does not parse as a number
 * gets 404 before any method runs. Methods returning void answer 204 No Content. Several routes
 * share one template and differ only by HTTP method, so changing a method annotation can route a
 * call to another operation.
 */
@Path(ServicePointService.PATH)
public interface ServicePointService {

	/**
	 * Root prefix for every route below. It is separate from the management root, so similarly
	 * named paths on the two resources do not clash.
	 */
	public static final String PATH = "/servicepoint";

	/**
	 * @return a list of branches
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(TinyBranch.class)
	public List<TinyBranch> getBranches() throws QException;

	/**
	 * @param branchId
	 * @return the branch information
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}")
	@Produces(MediaType.APPLICATION_JSON)
	public BranchInformation getBranch(@PathParam("branchId") Integer branchId) throws QException;

	/**
	 * @param branchId
	 * @param deviceType
	 * @return a list of ServicePoint objects
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/servicePoints/deviceTypes/{deviceType}")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(ServicePoint.class)
	public List<ServicePoint> getServicePointsByDeviceType(@PathParam("branchId") Integer branchId,
			@PathParam("deviceType") String deviceType) throws QException;

	/**
	 * @param branchId
	 * @param servicePointId
	 * @return a ServicePoint Object
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/servicePoints/{servicePointId}")
	@Produces(MediaType.APPLICATION_JSON)
	public ServicePoint getServicePoint(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId) throws QException;

	/**
	 * @param branchId
	 * @return returns a list of TinyQueue Objects
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/queues")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(TinyQueue.class)
	public List<TinyQueue> getQueues(@PathParam("branchId") Integer branchId) throws QException;

	/**
	 * @param branchId
	 * @param queueId
	 * @return returns a TinyQueue Object
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/queues/{queueId}")
	@Produces(MediaType.APPLICATION_JSON)
	public TinyQueue getQueue(@PathParam("branchId") Integer branchId, @PathParam("queueId") Integer queueId)
			throws QException;

	/**
	 * @param branchId
	 * @return returns a list of Service Objects
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/services")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(Service.class)
	public List<Service> getServices(@PathParam("branchId") Integer branchId) throws QException;

	/**
	 * @param branchId
	 * @param serviceId
	 * @return returns a Service Object
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/services/{serviceId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Service getService(@PathParam("branchId") Integer branchId, @PathParam("serviceId") Integer serviceId)
			throws QException;

	/**
	 * @param branchId
	 * @return the work profiles of the branch
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/workProfiles")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(WorkProfile.class)
	public List<WorkProfile> getWorkProfiles(@PathParam("branchId") Integer branchId) throws QException;

	/**
	 * Set a users workprofile
	 * 
	 * @param branchId
	 * @param userName
	 * @param workProfileId
	 */
	@PUT
	@Path("/branches/{branchId}/users/{userName}/workProfile/{workProfileId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus setWorkProfile(@PathParam("branchId") Integer branchId, @PathParam("userName") String userName,
			@PathParam("workProfileId") Integer workProfileId) throws QException;

	/**
	 * @return the current workprofile for a specific user
	 */
	@GET
	@Path("/branches/{branchId}/users/{userName}/workProfile")
	@Produces(MediaType.APPLICATION_JSON)
	public WorkProfile getWorkProfile(@PathParam("branchId") Integer branchId, @PathParam("userName") String userName)
			throws QException;

	/**
	 * Get the journey for the newly called visit with the given service
	 * 
	 * @param branchId
	 * @param serviceId
	 * @throws QException
	 */
	@GET
	@Path("/branches/{branchId}/services/{serviceId}/journey")
	@Produces(MediaType.APPLICATION_JSON)
	public Journey getJourneyForService(@PathParam("branchId") Integer branchId,
			@PathParam("serviceId") Integer serviceId) throws QException;

	/**
	 * Get the current visit for a user.
	 * 
	 * All the attributes of the visit may not be populated, use the explicit
	 * getVisit(Integer, Long) to get instead.
	 * 
	 * @param branchId
	 * @throws QException
	 */
	@GET
	@Path("/branches/{branchId}/visit")
	@Produces(MediaType.APPLICATION_JSON)
	public Visit getCurrentVisit(@PathParam("branchId") Integer branchId) throws QException;

	/**
	 * Get the visit with the specific id
	 * 
	 * @param branchId
	 * @param visitId
	 * @throws QException
	 */
	@GET
	@Path("/branches/{branchId}/visits/{visitId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Visit getVisit(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId)
			throws QException;

	/**
	 * Update the parameters for the specific visit
	 * 
	 * @param branchId
	 * @param visitId
	 * @param parameters
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/parameters")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Visit updateVisitParameters(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			Map<String, String> parameters) throws QException;

	/**
	 * userName will be logged in
	 * 
	 * @param branchId
	 * @param userName
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/users/{userName}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus startUserSession(@PathParam("branchId") Integer branchId,
			@PathParam("userName") String userName) throws QException;

	/**
	 * userName will be logged out
	 * 
	 * @param branchId
	 * @param userName
	 * @throws QException
	 */
	@DELETE
	@Path("/branches/{branchId}/users/{userName}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus endUserSession(@PathParam("branchId") Integer branchId,
			@PathParam("userName") String userName, @QueryParam("force") Boolean force) throws QException;

	/**
	 * userName will be logged into the servicePoint
	 * 
	 * @param branchId
	 * @param servicePointId
	 * @param userName
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/users/{userName}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus startUserServicePointSession(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, @PathParam("userName") String userName)
			throws QException;

	/**
	 * userName will be logged out from the servicePoint
	 * 
	 * @param branchId
	 * @param servicePointId
	 * @param userName
	 * @throws QException
	 */
	@DELETE
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/users/{userName}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus endUserServicePointSession(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, @PathParam("userName") String userName)
			throws QException;

	/**
	 * @param branchId
	 * @param servicePointId
	 * @return A list of Users working at a servicepoint
	 * @throws QException
	 */
	@GET
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/users")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(User.class)
	public List<User> getUsersOnServicePoint(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId) throws QException;

	/**
	 * @param branchId
	 * @param servicePointId
	 * @return The users new current status
	 * @throws QException
	 */
	@POST
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visits/next")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus nextVisit(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId) throws QException;

	/**
	 * @param branchId
	 * @param servicePointId
	 * @param appointmentId
	 * @return update user status
	 * @throws QException
	 */
	@POST
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/appointments/{appointmentId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus callAppointment(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, @PathParam("appointmentId") Integer appointmentId)
			throws QException;

	/**
	 * End the current visit
	 * 
	 * @param branchId
	 * @param visitId
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/end")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus endVisit(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId)
			throws QException;

	/**
	 * Flag this visit as a no show
	 * 
	 * @param branchId
	 * @param visitId
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/noshow")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus noShowVisit(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId)
			throws QException;

	/**
	 * Call the previous visit again
	 * 
	 * @param branchId
	 * @param servicePointId
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visit/recall")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus recallVisit(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId) throws QException;

	/**
	 * Recycle the previous visit
	 * 
	 * @param branchId
	 * @param servicePointId
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visit/recycle")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus recycleVisit(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId) throws QException;

	/**
	 * Create a new visit at the service point
	 * 
	 * @param branchId
	 * @param servicePointId
	 * @param visitParameters
	 * @throws QException
	 */
	@POST
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visits")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public UserStatus createVisitAtServicePoint(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, VisitParameters visitParameters) throws QException;

	/**
	 * Cancel the wait for the previous visit
	 * 
	 * @param branchId
	 * @param servicePointId
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visit/cancelWait")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus cancelWaitForVisit(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId) throws QException;

	/**
	 * Confirm this visit has arrived.
	 * 
	 * @param branchId
	 * @param visitId
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/confirm")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus confirmVisit(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId)
			throws QException;

	/**
	 * Add a mark to a visit
	 * 
	 * @param branchId
	 * @param visitId
	 * @param markId
	 * @throws QException
	 */
	@POST
	@Path("/branches/{branchId}/visits/{visitId}/marks/{markId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus addMark(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("markId") Integer markId, @QueryParam("servicePointId") Integer servicePointId) throws QException;

	/**
	 * Remove a mark from a visit
	 * 
	 * Note: this is the identifier of the database instance of the VisitMark
	 * and not the visit mark id.
	 * 
	 * @param branchId
	 * @param visitId
	 * @param visitMarkId
	 * @throws QException
	 */
	@DELETE
	@Path("/branches/{branchId}/visits/{visitId}/marks/{visitMarkId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus removeMark(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("visitMarkId") Long visitMarkId, @QueryParam("servicePointId") Integer servicePointId) throws QException;

	/**
	 * Add a customer to a visit
	 * 
	 * @param branchId
	 * @param visitId
	 * @param customerId
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/customers/{customerId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus addCustomerToVisit(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("customerId") Long customerId) throws QException;

	/**
	 * Delete a customer from a visit
	 * 
	 * @param branchId
	 * @param visitId
	 * @param customerId
	 * @throws QException
	 */
	@DELETE
	@Path("/branches/{branchId}/visits/{visitId}/customers/{customerId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus removeCustomerFromVisit(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("customerId") Long customerId) throws QException;

	/**
	 * Delete a customer's visit from service point
	 * 
	 * @param branchId
	 * @param servicePointId
	 * @param visitId
	 * @throws QException
	 */
	@DELETE
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visits/{visitId}")
	public void removeVisit(@PathParam("branchId") Integer branchId, @PathParam("servicePointId") Integer servicePointId, @PathParam("visitId") Long visitId)
			throws QException;

	/**
	 * Get all the events that has been happening on a visit, chronological. Can
	 * be used to monitor if a visit has been called, if it's still waiting on
	 * call, or has ended.
	 * 
	 * @param branchId
	 * @param visitId
	 * @throws QException
	 */
	@GET
	@Path("/branches/{branchId}/visits/{visitId}/events")
	@Produces(MediaType.APPLICATION_JSON)
	public @TypeHint(VisitEvent.class)
	List<VisitEvent> getVisitHistory(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId)
			throws QException;

	/**
	 * Create a customer in the QP system.
	 * 
	 * @param customer
	 * @return GenericCustomer
	 * @throws com.raltarel.qp.exception.QException
	 */
	@POST
	@Path("/customers")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public GenericCustomer createCustomer(GenericCustomer customer) throws QException;

	/**
	 * Update customer 'customerId'
	 * 
	 * @param customerId
	 * @param customer
	 * @throws QException
	 */
	@PUT
	@Path("/customers/{customerId}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateCustomer(@PathParam("customerId") Long customerId, GenericCustomer customer) throws QException;

	/**
	 * Delete a customer that matches the customerId.
	 * 
	 * @param customerId
	 *            the id of the customer to delete.
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@DELETE
	@Path("/customers/{customerId}")
	public void deleteCustomer(@PathParam("customerId") Long customerId) throws QException;

	/**
	 * Return a specific customer matching the identifier, all the attributes
	 * may not have been loaded for this object.
	 * 
	 * @param customerId
	 *            what customer to find
	 * 
	 * @return the customer object.
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/customers/{customerId}")
	@Produces(MediaType.APPLICATION_JSON)
	public GenericCustomer getCustomer(@PathParam("customerId") Long customerId) throws QException;

	/**
	 * Find customers with the given parameters, all the attributes may not have
	 * been loaded for these objects.
	 * 
	 * @param uriInfo
	 *            what query parameters to use for the customer search
	 * 
	 * @return the customer objects matching the parameters.
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/customers")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(GenericCustomer.class)
	public List<GenericCustomer> findCustomers(@Context UriInfo uriInfo) throws QException;

	/**
	 * No parameter names a user or branch, so the caller cannot choose through the URL whose
	 * status is returned. The literal "/user/status" does not collide with "/user".
	 */
	@GET
	@Path("/user/status")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus getUserStatus() throws QException;

	/**
	 * @param branchId
	 * @param queueId
	 * @return the visits in the queue
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/queues/{queueId}/visits")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(TinyVisitInQueue.class)
	public List<TinyVisitInQueue> getVisitsInQueue(@PathParam("branchId") Integer branchId,
			@PathParam("queueId") Integer queueId) throws QException;

	/**
	 * Both the mark type and its marks are scoped to one branch. markTypeId is the Integer id of a
	 * mark type, and getMarkTypes lists the types for the same branch.
	 */
	@GET
	@Path("/branches/{branchId}/markTypes/{markTypeId}/marks")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(Mark.class)
	public List<Mark> getMarks(@PathParam("branchId") Integer branchId, @PathParam("markTypeId") Integer markTypeId)
			throws QException;

	/**
	 * Lists the mark types whose ids fill the markTypeId segment of getMarks.
	 */
	@GET
	@Path("/branches/{branchId}/markTypes")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(MarkType.class)
	public List<MarkType> getMarkTypes(@PathParam("branchId") Integer branchId) throws QException;

	/**
	 * Create a branch variable (with key, value)
	 * 
	 * @throws QException
	 */
	@PUT
	@Path("/branches/{branchId}/variables")
	@Consumes(MediaType.APPLICATION_JSON)
	public void setBranchVariable(@PathParam("branchId") Integer branchId, BranchVariable variable) throws QException;

	/**
	 * Retrieve a branch variable by the name
	 * 
	 * @throws QException
	 */
	@GET
	@Path("/branches/{branchId}/variables/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public BranchVariable getBranchVariable(@PathParam("branchId") Integer branchId, @PathParam("name") String name)
			throws QException;

	/**
	 * Delete a branch variable by name
	 * 
	 * @throws QException
	 */
	@DELETE
	@Path("/branches/{branchId}/variables/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public void deleteBranchVariable(@PathParam("branchId") Integer branchId, @PathParam("name") String name)
			throws QException;

	/**
	 * Get the variables defined for this branch
	 * 
	 * @param branchId
	 * @throws QException
	 */
	@GET
	@Path("/branches/{branchId}/variables")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(BranchVariable.class)
	public List<BranchVariable> getBranchVariables(@PathParam("branchId") Integer branchId) throws QException;

	/**
	 * Takes no parameters. The singular "/user" root is distinct from the branch-scoped "/users"
	 * routes.
	 */
	@GET
	@Path("/user")
	@Produces(MediaType.APPLICATION_JSON)
	public User getCurrentUser() throws QException;

	/**
	 * onlyServicePoints is a matrix parameter, written on the last path segment as in
	 * /branches/1/users;onlyServicePoints=true rather than as a query string. It is bound as a raw
	 * String: it is null when absent, and any value, not just true or false, reaches the
	 * implementation unparsed.
	 */
	@GET
	@Path("/branches/{branchId}/users")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(User.class)
	public List<User> getLoggedInUsers(@PathParam("branchId") Integer branchId,
			@MatrixParam("onlyServicePoints") String onlyServicePoints) throws QException;

	/**
	 * Logout is a PUT with optional force and timeout query parameters. It is separate from
	 * endUserSession and endUserServicePointSession, which name the branch and user in the path.
	 */
	@PUT
	@Path("/logout")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus logout(@QueryParam("force") String force, @QueryParam("timeout") String timeout) throws QException;

	/**
	 * The plain logout of the current session, as PUT /logout without parameters.
	 */
	public UserStatus logout() throws QException;

	/**
	 * @param branchId
	 * @param servicePointId
	 * @return the visits in the queue from the service point
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/pool/visits")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(TinyVisitInQueue.class)
	public List<TinyVisitInQueue> getVisitsInServicePointPool(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId) throws QException;

	/**
	 * @param branchId
	 * @param userId
	 * @return the visits in the user pool
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/users/{userId}/pool/visits")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(TinyVisitInQueue.class)
	public List<TinyVisitInQueue> getVisitsInUserPool(@PathParam("branchId") Integer branchId,
			@PathParam("userId") Integer userId) throws QException;

	/**
	 * @param branchId
	 * @return the visits in the branch
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branchId}/visits")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(TinyVisit.class)
	public List<TinyVisit> findVisits(@PathParam("branchId") Integer branchId, @Context UriInfo uriInfo)
			throws QException;

	/**
	 * Calls a visit out of this service point's pool, the pool that getVisitsInServicePointPool
	 * lists. visitId is the Long visit id.
	 */
	@PUT
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/pool/{visitId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus callVisitFromServicePointPool(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, @PathParam("visitId") Long visitId) throws QException;

	/**
	 * Three ids are needed: the service point that calls the visit, the user whose pool holds it,
	 * and the visit itself. The user is given by Integer userId, not by the user name the session
	 * routes take.
	 */
	@PUT
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/users/{userId}/pool/{visitId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus callVisitFromUserPool(@PathParam("branchId") Integer branchId, @PathParam("servicePointId") Integer servicePointId, @PathParam("userId") Integer userId,
			@PathParam("visitId") Long visitId) throws QException;

	/**
	 * serviceId is the Integer id of a configured service, and the result lists DeliveredService
	 * entries for that service.
	 */
	@GET
	@Path("/branches/{branchId}/services/{serviceId}/deliverableServices")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(DeliveredService.class)
	public List<DeliveredService> getDeliverableServices(@PathParam("branchId") Integer branchId,
			@PathParam("serviceId") Integer serviceId) throws QException;

	/**
	 * Two kinds of id meet here. visitServiceId is the Long id of the service instance on the
	 * visit. deliveredServiceId is the Integer id of the deliverable service being added.
	 */
	@POST
	@Path("/branches/{branchId}/visits/{visitId}/services/{visitServiceId}/deliveredServices/{deliveredServiceId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus addDeliveredService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("visitServiceId") Long visitServiceId, @PathParam("deliveredServiceId") Integer deliveredServiceId)
			throws QException;

	/**
	 * Removal names the Long id of the delivered service recorded on the visit, not the Integer
	 * deliveredServiceId. It also has no visitServiceId segment, so the add and remove paths are
	 * not symmetric.
	 */
	@DELETE
	@Path("/branches/{branchId}/visits/{visitId}/deliveredServices/{visitDeliveredServiceId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus removeDeliveredService(@PathParam("branchId") Integer branchId,
			@PathParam("visitId") Long visitId, @PathParam("visitDeliveredServiceId") Long visitDeliveredServiceId) throws QException;

	/**
	 * Targets one delivered service recorded on the visit, through visitDeliveredServiceId. The
	 * outcome itself is an Integer code.
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/deliveredServices/{visitDeliveredServiceId}/outcome/{outcomeCode}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus setOutcomeForDeliveredService(@PathParam("branchId") Integer branchId,
			@PathParam("visitId") Long visitId,
			@PathParam("visitDeliveredServiceId") Long visitDeliveredServiceId, @PathParam("outcomeCode") Integer outcomeCode)
			throws QException;

	/**
	 * Same shape as the delivered-service variant, but it targets a service instance on the visit
	 * by its Long visitServiceId.
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/services/{visitServiceId}/outcome/{outcomeCode}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus setOutcomeForService(@PathParam("branchId") Integer branchId,
			@PathParam("visitId") Long visitId, @PathParam("visitServiceId") Long visitServiceId,
			@PathParam("outcomeCode") Integer outcomeCode) throws QException;

	/**
	 * Keyed by the configured Integer ids of the service and the delivered service, not by the
	 * Long ids recorded on a visit.
	 */
	@GET
	@Path("/branches/{branchId}/services/{serviceId}/deliveredServices/{deliveredServiceId}/outcomes")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(Outcome.class)
	public List<Outcome> getOutcomesForDeliveredService(@PathParam("branchId") Integer branchId,
			@PathParam("serviceId") Integer serviceId, @PathParam("deliveredServiceId") Integer deliveredServiceId)
			throws QException;

	/**
	 * Outcomes of a configured service, keyed by its Integer id.
	 */
	@GET
	@Path("/branches/{branchId}/services/{serviceId}/outcomes")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(Outcome.class)
	public List<Outcome> getOutcomesForService(@PathParam("branchId") Integer branchId,
			@PathParam("serviceId") Integer serviceId) throws QException;

	/**
	 * Wrap-up is started on a visit by its Long id under the branch. No service point appears in
	 * the path.
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/wrapup")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus startWrapup(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId)
			throws QException;

	/**
	 * Shares its path with createVisitAtServicePoint. Only PUT versus POST separates a transfer
	 * into this pool from creating a visit here. No visit id is in the path; what gets transferred
	 * is described by the TransferParams body.
	 */
	@PUT
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visits")
	@Consumes(MediaType.APPLICATION_JSON)
	public void transferVisitToServicePointPool(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, TransferParams transferParams) throws QException;

	/**
	 * userId is an Integer here, while the neighbouring /users/{userName} routes take a name, so a
	 * user name in this position gets 404. The TransferParams body carries what is transferred, as
	 * in the service point transfer.
	 */
	@PUT
	@Path("/branches/{branchId}/users/{userId}/visits")
	@Consumes(MediaType.APPLICATION_JSON)
	public void transferVisitToUserPool(@PathParam("branchId") Integer branchId, @PathParam("userId") Integer userId,
			TransferParams transferParams) throws QException;

	/**
	 * Same path as getVisitsInQueue: PUT transfers into the queue, GET lists its visits.
	 */
	@PUT
	@Path("/branches/{branchId}/queues/{queueId}/visits")
	@Consumes(MediaType.APPLICATION_JSON)
	public void transferVisitToQueue(@PathParam("branchId") Integer branchId, @PathParam("queueId") Integer queueId,
			TransferParams transferParams) throws QException;

	/**
	 * Add and remove both sit under /services/{...}, but the segment means different ids.
	 * addService takes the Integer id of a configured service. This method takes the Long id of a
	 * service instance already on the visit.
	 */
	@DELETE
	@Path("/branches/{branchId}/visits/{visitId}/services/{visitServiceId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus removeService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("visitServiceId") Long visitServiceId) throws QException;

	/**
	 * serviceId is a configured Integer id, unlike the Long visitServiceId used by removeService,
	 * serveService and endService.
	 */
	@POST
	@Path("/branches/{branchId}/visits/{visitId}/services/{serviceId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus addService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("serviceId") Integer serviceId) throws QException;

	/**
	 * Takes the Long visitServiceId of a service on the visit, as endService does.
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/services/{visitServiceId}/serve")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus serveService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("visitServiceId") Long visitServiceId) throws QException;

	/**
	 * Ends a single service of the visit. endVisit is the call that ends the whole visit.
	 */
	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/services/{visitServiceId}/end")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus endService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("visitServiceId") Long visitServiceId) throws QException;

	/**
	 * Global variables have no branch segment. The {name} placeholder matches exactly one path
	 * segment, so a name containing '/' cannot be addressed, and percent-encoded characters arrive
	 * already decoded.
	 */
	@GET
	@Path("/variables/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public GlobalVariable getGlobalVariable(@PathParam("name") String name) throws QException;

	/**
	 * The variable's name travels in the JSON body, not the path, as with setBranchVariable.
	 */
	@PUT
	@Path("/variables")
	@Consumes(MediaType.APPLICATION_JSON)
	public void setGlobalVariable(GlobalVariable variable) throws QException;

	/**
	 * Lists every global variable. The branch-scoped variables are read through getBranchVariables
	 * instead.
	 */
	@GET
	@Path("/variables")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(GlobalVariable.class)
	public List<GlobalVariable> getGlobalVariables() throws QException;

	/**
	 * Deletes by name under the same single-segment rule as getGlobalVariable. Because it returns
	 * void, the response is 204.
	 */
	@DELETE
	@Path("/variables/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public void deleteGlobalVariable(@PathParam("name") String name) throws QException;

	/**
	 * The segment is "systemInformation" here and "systeminformation" on the management resource.
	 * Matching is case-sensitive, so clients must use each resource's own spelling.
	 */
	@GET
	@Path("/systemInformation")
	@Produces(MediaType.APPLICATION_JSON)
	public SystemInformation getSystemInformation() throws QException;

	@GET
	@Path("/branches/{branchId}/servicePoints/deviceTypes/{deviceType}/full")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(ServicePoint.class)
	public List<ServicePoint> getFullServicePointsByDeviceType(@PathParam("branchId") Integer branchId,
			@PathParam("deviceType") String deviceType) throws QException;

	@GET
	@Path("/branches/{branchId}/servicePoints/validForServicePointPoolTransfer")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(ServicePoint.class)
	public List<ServicePoint> getServicePointsValidForServicePointPoolTransfer(@PathParam("branchId") Integer branchId)
			throws QException;

	@GET
	@Path("/branches/{branchId}/users/validForUserPoolTransfer")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(User.class)
	public List<User> getUserLoggedInToServicePointValidForUserPoolTransfer(@PathParam("branchId") Integer branchId)
			throws QException;

	@GET
	@Path("/branches/{branchId}/workProfiles/{workProfileId}/queues")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(TinyQueue.class)
	public List<TinyQueue> getQueuesForWorkProfile(@PathParam("branchId") Integer branchId,
			@PathParam("workProfileId") Integer workProfileId) throws QException;

	@GET
	@Path("/branches/{branchId}/workProfiles/{workProfileId}/configuration")
	@Produces(MediaType.APPLICATION_JSON)
	public WorkProfileConfiguration getWorkProfileConfiguration(@PathParam("branchId") Integer branchId,
			@PathParam("workProfileId") Integer workProfileId) throws QException;

	@GET
	@Path("/branches/{branchId}/workProfiles/{workProfileId}/visits")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(TinyVisitInQueue.class)
	public List<TinyVisitInQueue> getVisitsForWorkProfile(@PathParam("branchId") Integer branchId,
			@PathParam("workProfileId") Integer workProfileId) throws QException;

	@GET
	@Path("/branches/{branchId}/workProfiles/{workProfileId}/users")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(TinyUserStatus.class)
	public List<TinyUserStatus> getUsersWithWorkProfile(@PathParam("branchId") Integer branchId,
			@PathParam("workProfileId") Integer workProfileId) throws QException;

	@DELETE
	@Path("/branches/{branchId}/users/{userName}/workProfile")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus clearWorkProfile(@PathParam("branchId") Integer branchId, @PathParam("userName") String userName)
			throws QException;

	@PUT
	@Path("/branches/{branchId}/users/{userName}/sessionParameters")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus setUserSessionParameter(@PathParam("branchId") Integer branchId,
			@PathParam("userName") String userName, Variable sessionVariable) throws QException;

	@POST
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visits/{visitId}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus callVisit(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, @PathParam("visitId") Long visitId) throws QException;

	@POST
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visits/{visitId}/callAndEnd")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus callAndEndVisit(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, @PathParam("visitId") Long visitId,
			@QueryParam("transactionTime") Integer transactionTime) throws QException;

	/**
	 * Creates a visit in a queue from the service point, as an entry point does, and returns it.
	 */
	@POST
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visits/create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Visit createVisit(@PathParam("branchId") Integer branchId, @PathParam("servicePointId") Integer servicePointId,
			VisitParameters visitParameters, @MatrixParam("sortPolicy") TransferSortPolicy sortPolicy) throws QException;

	@POST
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visits/createAndEnd")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus createAndEndVisit(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, VisitParameters visitParameters,
			@QueryParam("transactionTime") Integer transactionTime) throws QException;

	@GET
	@Path("/branches/{branchId}/queues/{queueId}/visits/full")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(Visit.class)
	public List<Visit> getFullVisitsInQueue(@PathParam("branchId") Integer branchId,
			@PathParam("queueId") Integer queueId) throws QException;

	@GET
	@Path("/branches/{branchId}/services/{serviceId}/configuration")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceConfiguration getConfigurationForService(@PathParam("branchId") Integer branchId,
			@PathParam("serviceId") Integer serviceId) throws QException;

	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/services/{serviceId}/current")
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus changeCurrentService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("serviceId") Integer serviceId) throws QException;

	@PUT
	@Path("/branches/{branchId}/visits/{visitId}/unservedServices")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public UserStatus sortUnservedService(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			UnservedServices unservedServices) throws QException;

	@POST
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/visits/{visitId}/events/{eventName}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void addGenericVisitEvent(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, @PathParam("visitId") Long visitId,
			@PathParam("eventName") String eventName, Map<String, String> parameters) throws QException;

	@POST
	@Path("/branches/{branchId}/visits/{visitId}/events/{eventName}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void addGenericVisitEvent(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId,
			@PathParam("eventName") String eventName, Map<String, String> parameters) throws QException;

	@POST
	@Path("/branches/{branchId}/users/{userName}/events/{eventName}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void addGenericStaffEvent(@PathParam("branchId") Integer branchId, @PathParam("userName") String userName,
			@PathParam("eventName") String eventName, Map<String, String> parameters) throws QException;

	@POST
	@Path("/branches/{branchId}/servicePoints/{servicePointId}/events/{eventName}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void addGenericServicePointEvent(@PathParam("branchId") Integer branchId,
			@PathParam("servicePointId") Integer servicePointId, @PathParam("eventName") String eventName,
			Map<String, String> parameters) throws QException;

	@GET
	@Path("/customers/search")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(GenericCustomer.class)
	public List<GenericCustomer> searchCustomers(@QueryParam("text") String searchText) throws QException;

	@GET
	@Path("/customers/{customerId}/appointments")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(Appointment.class)
	public List<Appointment> getAppointmentsForCustomer(@PathParam("customerId") Long customerId) throws QException;

	@GET
	@Path("/account")
	@Produces(MediaType.APPLICATION_JSON)
	public Account getCurrentAccount() throws QException;
}
