/*
 * Declares the JAX-RS admin endpoints under /admin. They list branches as JSON, read and replace a
 * branch's configuration as XML, and expire a user session chosen by query parameters. Requests
 * map to these methods by path and HTTP verb, so both config operations share one path.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path(QueueAgentService.PATH)
public interface QueueAgentService {

    public static final String PATH = "/admin";

    @Path("/branches")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public List<TinyBranch> getBranches() throws QException;

    @Path("/branches/{branchId}/config")
    @GET
    @Produces({MediaType.APPLICATION_XML})
    public String getConfig(@PathParam("branchId") Integer branchId) throws QException;

    @Path("/branches/{branchId}/config")
    @PUT
    @Consumes({MediaType.APPLICATION_XML})
    public void saveConfig(@PathParam("branchId") Integer branchId, String configuration) throws QException;
    
    @Path("/expireSession")
    @PUT
    public void expireSession(@QueryParam("userName") String userName,
    		@QueryParam("unitId") Long unitId, @QueryParam("sessionId") String sessionId) throws QException;

}
