/*
 * Declares a device resource for digital signage. For a surface in a branch it finds the content
 * paths to prefetch and the current playlist.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.Program;
import com.raltarel.qp.exception.QException;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/ds")
public interface DigitalSignageDeviceResource extends DeviceResource {
	
	/**
	 * Answers GET /ds/find/{surfaceId}/{branchId} with a JSON set. The surface id comes first in
	 * the path.
	 */
	@GET
	@Path("/find/{surfaceId}/{branchId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Set<String> findPrefetchContentPaths(@PathParam("surfaceId") Integer surfaceId, @PathParam("branchId") Integer branchId) throws QException;

	
	/**
	 * Carries no JAX-RS annotations, so it is reachable only from code.
	 */
	public Program getCurrentPlaylist(Integer surfaceId, Integer branchId) throws QException;
	

}
