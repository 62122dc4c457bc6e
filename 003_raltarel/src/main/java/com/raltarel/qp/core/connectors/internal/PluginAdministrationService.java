/*
 * Declares the REST resource for plugins under /plugins, with routes to read, list, create,
 * replace and delete a plugin. A single plugin is addressed by its name in the path, and request
 * and response bodies are JSON. Each method returns a raw JAX-RS Response, so the implementation
 * chooses the status codes.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.api.plugin.PluginDTO;
import com.raltarel.qp.exception.QException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(PluginAdministrationService.PATH)
public interface PluginAdministrationService {	
	public static final String PATH = "/plugins";
	
    @GET
    @Path("/{name}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPlugin(@PathParam("name") String name) throws QException;
    

    @DELETE
    @Path("/{name}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response deletePlugin(@PathParam("name") String name) throws QException;
    
    
    @GET
    @Path("/")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPlugins() throws QException;
    
    
    @POST
    @Path("/")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response createPlugin(PluginDTO plugin) throws QException;
    
    
  
    
    /**
     * The name in the path selects the stored plugin to change; the body supplies the new values.
     */
    @PUT
    @Path("/{name}")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response updatePlugin(@PathParam("name") String name, PluginDTO plugin) throws QException;
	
}
