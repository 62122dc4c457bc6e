package com.raltarel.qp.api.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.ServicePointData;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.VisitData;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.enunciate.jaxrs.TypeHint;

@Path(ManagementInformationService.PATH)
public interface ManagementInformationService {

	/**
	 * Every method path is appended to this root, so changing it moves all endpoints of the
	 * interface. For example, getQueueData answers at
	 * /managementinformation/branches/{branch}/queues. Path matching is case-sensitive, so
	 * /systeminformation here and /systemInformation on the service point resource are two
	 * separate URLs.
	 */
	final static String PATH = "/managementinformation";

	/**
	 * REST API to get branches.
	 * 
	 * @return a list of Branch objects.
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(Branch.class)
	public List<Branch> getBranches() throws QException;

	/**
	 * REST API to get queues for branches.
	 * 
	 * @return a list of Queue objects.
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branch}/queues")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(Queue.class)
	public List<Queue> getQueueData(@PathParam("branch") Integer branchId) throws QException;

	/**
	 * REST API to get visits for branches.
	 * 
	 * @return a list of VisitData objects.
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branch}/queues/{queue}/visits")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(VisitData.class)
	public List<VisitData> getVisitData(@PathParam("branch") Integer branchId, @PathParam("queue") Integer queueId)
			throws QException;

	/**
	 * REST API to get service points for branches.
	 * 
	 * @return a list of ServicePointData objects.
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branch}/servicePoints")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(ServicePointData.class)
	public List<ServicePointData> getServicePointData(@PathParam("branch") Integer branchId) throws QException;

	/**
	 * REST API to get a work profile
	 * 
	 * @return a work profile
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branch}/users/{username}/profile")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(WorkProfile.class)
	public WorkProfile getProfile(@PathParam("branch") Integer branchId, @PathParam("username") String username)
			throws QException;

	/**
	 * REST API to get work profiles
	 * 
	 * @return a list of work profiles
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/branches/{branch}/profiles")
	@Produces(MediaType.APPLICATION_JSON)
	@TypeHint(WorkProfile.class)
	public List<WorkProfile> getWorkProfiles(@PathParam("branch") Integer branchId) throws QException;

	/**
	 * REST API to change user work profile
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@PUT
	@Path("/branches/{branchId}/user/{username}/profile/{workProfileId}")
	@Produces(MediaType.APPLICATION_JSON)
	public void setWorkProfile(@PathParam("branchId") Integer branchId, @PathParam("username") String username,
			@PathParam("workProfileId") Integer workProfileId) throws QException;

	/**
	 * 
	 * REST API to get a list of users on the service point
	 * 
	 * @return a list of user
	 * @throws QException
	 */
	@GET
	@Path("/branches/{branch}/servicePoints/{servicepoint}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<User> getCurrentLoggedInUsers(@PathParam("branch") Integer branchId,
			@PathParam("servicepoint") Long servicepoint) throws QException;

	/**
	 * REST API to get system information
	 * 
	 * @return system information
	 * 
	 * @throws com.raltarel.qp.exception.QException
	 */
	@GET
	@Path("/systeminformation")
	@Produces(MediaType.APPLICATION_JSON)
	public SystemInformation getSystemInformation() throws QException;
}
