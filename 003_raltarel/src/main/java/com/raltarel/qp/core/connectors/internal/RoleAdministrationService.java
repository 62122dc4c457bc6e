/*
 * Declares the REST resource for roles under /adm/aaa/roles, with routes to create, list, read,
 * update and delete roles, plus a module listing. Roles travel as SimpleRole in JSON, and single
 * roles are addressed by their numeric id in the path.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.aaa.dto.SimpleRole;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/adm/aaa/roles")
public interface RoleAdministrationService {

    @POST
    @Path("/")
    @Consumes("application/json")
    @Produces("application/json")
	public SimpleRole createRole(SimpleRole role) throws QException;

	
    /**
     * The optional name query parameter is handed to the implementation as its only argument; it
     * is null when the query omits it.
     */
    @GET
    @Path("/")
    @Produces("application/json")
	public List<SimpleRole> getRoles(@QueryParam("name") String name) throws QException;



    @GET
    @Path("/{roleId}")
    @Produces("application/json")
	public SimpleRole getRole(@PathParam("roleId") Integer roleId) throws QException;


    /**
     * The role id comes from the path; the body carries the new name, description and module
     * selection.
     */
    @PUT
    @Path("/{roleId}")
    @Consumes("application/json")
    @Produces("application/json")
    public SimpleRole updateRole(@PathParam("roleId") Integer roleId, SimpleRole role) throws QException;


    @DELETE
    @Path("/{roleId}")
    @Produces("application/json")
	public void deleteRole(@PathParam("roleId") Integer roleId) throws QException;


    /**
     * Mapped to GET /adm/aaa/roles/modules, a fixed segment, while single roles use a numeric
     * {roleId} segment.
     */
    @GET
    @Path("/modules")
    @Produces("application/json")
	public void getModules(@QueryParam("name") String name);

    
}
