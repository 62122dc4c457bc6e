/*
 * Declares the REST resource for system configuration under /config. It covers importing
 * configuration text, exporting to a given URL or as a byte stream, cleaning the central
 * configuration, and creating, listing and deleting languages. Most methods return raw JAX-RS
 * Responses, so the implementation decides status codes and bodies.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.domain.lang.LanguageDto;
import com.raltarel.qp.exception.QException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/config")
public interface SystemAdministrationService {

    public static final String PATH = "/config";

    @POST
    @Path("/adm/import")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.TEXT_PLAIN)
    public Response importConfiguration(String configuration, @QueryParam("skipDelete") Boolean skipDelete);


    @POST
    @Path("/adm/export")    
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.TEXT_PLAIN)
    public String exportConfigurationToUrl(String configUrl);
    

    @GET
    @Path("/adm/export")    
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportConfigurationAsStream() throws QException;
    
    /**
     * Requires a session token as a query parameter; it is null when omitted.
     */
    @DELETE
    @Path("/adm/clean")
    public Response cleanCentralConfiguration(@QueryParam("token") String sessionToken) throws QException;    

    /**
     * Create language
     * @param language
     * @return
     * @throws QException
     */
    @POST
    @Path("/adm/language")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createLanguage(LanguageDto language) throws QException;

    @GET
    @Path("/adm/language")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLanguages() throws QException;

    /**
     * The full route is /config/admin/language/{id}, with the language id taken from the path.
     */
    @DELETE
    @Path("/admin/language/{id}")
    public Response deleteLanguage(@PathParam("id") Integer id) throws QException;

}
