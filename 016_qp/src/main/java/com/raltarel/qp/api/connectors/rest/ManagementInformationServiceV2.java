/*
 * Declares a JAX-RS resource contract for a management-information REST API rooted at
 * /managementinformation/v2. Each method maps to one GET or PUT on a path, mostly scoped to a
 * branch, and each GET produces JSON read into the listed DTO types. Path templates are filled
 * from the annotated arguments, and every method declares QException.
 */
package com.raltarel.qp.api.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.ServicePointData;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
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

@Path("/managementinformation/v2")
public interface ManagementInformationServiceV2 {
	
	public static final String PATH = "/managementinformation/v2";
	
	@GET
	@Path("/branches")
	@Produces(MediaType.APPLICATION_JSON)
	List<TinyBranch> getBranches() throws QException;
	
	@GET
	@Path("/branches/{branchId}")
	@Produces(MediaType.APPLICATION_JSON)
	Branch getBranch(@PathParam("branchId") Integer branchId) throws QException;

	@GET
	@Path("/branches/{branch}/queues")
	@Produces(MediaType.APPLICATION_JSON)
	List<Queue> getQueueData(@PathParam("branch") Integer branchId) throws QException;

	/**
	 * Both ids are required, since visits are nested under a specific queue of a specific branch.
	 */
	@GET
	@Path("/branches/{branch}/queues/{queue}/visits")
	@Produces(MediaType.APPLICATION_JSON)
	List<VisitData> getVisitData(@PathParam("branch") Integer branchId, @PathParam("queue") Integer queueId) throws QException;

	@GET
	@Path("/branches/{branch}/servicePoints")
	@Produces(MediaType.APPLICATION_JSON)
	List<ServicePointData> getServicePointData(@PathParam("branch") Integer branchId) throws QException;

	@GET
	@Path("/branches/{branch}/users/{username}/profile")
	@Produces(MediaType.APPLICATION_JSON)
	WorkProfile getProfile(@PathParam("branch") Integer branchId, @PathParam("username") String username) throws QException;

	@GET
	@Path("/branches/{branch}/profiles")
	@Produces(MediaType.APPLICATION_JSON)
	List<WorkProfile> getWorkProfiles(@PathParam("branch") Integer branchId) throws QException;

	/**
	 * The only write operation here: all inputs travel in the path, there is no request body, and
	 * the void return maps no response content.
	 */
	@PUT
	@Path("/branches/{branchId}/user/{username}/profile/{workProfileId}")
	@Produces(MediaType.APPLICATION_JSON)
	void setWorkProfile(@PathParam("branchId") Integer branchId, @PathParam("username") String username, @PathParam("workProfileId") Integer workProfileId) throws QException;

	/**
	 * The service-point segment binds a Long, unlike the Integer ids elsewhere, and the response
	 * is read as a list of User objects.
	 */
	@GET
	@Path("/branches/{branch}/servicePoints/{servicepoint}")
	@Produces(MediaType.APPLICATION_JSON)
	List<User> getCurrentLoggedInUsers(@PathParam("branch") Integer branchId, @PathParam("servicepoint") Long servicePointNbr) throws QException;
	
	@GET
	@Path("/systemInformation")
	@Produces(MediaType.APPLICATION_JSON)
	SystemInformation getSystemInformation() throws QException;
	
}
