/*
 * Declares a device resource for customer journeys. It finds the content paths to prefetch for a
 * branch, and the current journey and its content for a service and branch. Only the prefetch
 * lookup is mapped to an HTTP endpoint.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.Journey;
import com.raltarel.qp.exception.QException;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/cj")
public interface CustomerJourneyDeviceResource extends DeviceResource {
	
	/**
	 * Answers GET /cj/find/{branchId} with a JSON set. A set cannot hold the same path twice.
	 */
	@GET
	@Path("/find/{branchId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Set<String> findPrefetchContentPaths(@PathParam("branchId") Integer branchId) throws QException;

	/**
	 * Has no JAX-RS annotations, so it is callable only in code, like the content lookup below.
	 */
	public Journey findCurrentJourney(Integer serviceOrigId, Integer branchId) throws QException;
	
	public String findCurrentJourneyContent(Integer serviceOrigId, Integer branchId, Integer surfaceId) throws QException;

}
