/*
 * Declares license activation, deactivation, validation and serial lookup under
 * /system/adm/license, where the HTTP method on the shared /license path selects the action. The
 * key is posted as plain text, and results come back as HTML or plain text.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.lic.LicenseManagerException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(LicenseAdministrationService.PATH)
public interface LicenseAdministrationService {

    String PATH = "/system/adm";

    @Path("/license")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.TEXT_PLAIN)
    @POST
    public Response activateLicense(String licenseKey);

    @Path("/license")
    @PUT
    public Response deactivateLicense();

    @Path("/license")
    @Produces(MediaType.TEXT_HTML)
    @GET
    public Response validateLicense();

    @Path("/license/serial")
    @Produces(MediaType.TEXT_PLAIN)
    @GET
    public Response getLicenseSerial() throws LicenseManagerException;
}
