package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.Program;
import com.raltarel.qp.exception.QException;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Only findPrefetchContentPaths carries JAX-RS method and path annotations. The playlist methods
 * have no HTTP mapping in this interface.
 */
@Path("/ds")
public interface DigitalSignageDeviceResource extends DeviceResource {
	/**
	 * Gets the prefetch content paths for a certain device.
	 *
	 * @param surfaceId
	 * @param branchId
	 *
	 * @return The set of the paths.
	 */
	@Path("/find/{surfaceId}/{branchId}")
	@Produces("application/json")
	@GET
	Set<String> findPrefetchContentPaths(@PathParam ("surfaceId") Integer surfaceId, @PathParam ("branchId") Integer branchId) throws QException;

	/**
	 * Playlist for one surface at one branch.
	 */
	Program getCurrentPlaylist(Integer surfaceId, Integer branchId) throws QException;
	
	/**
	 * Takes the same arguments as getCurrentPlaylist.
	 */
	Program getCurrentPlaylistFromCentral(Integer surfaceId, Integer branchId) throws QException;
}
