/*
 * Turns LicenseManager calls into HTTP responses. Activation, deactivation and validation catch
 * any Exception and answer 500 with a fixed message, while success answers 200 with a text body.
 * Activation echoes the submitted key in both outcomes, first passed through escapeHtml because
 * the endpoint produces HTML. The serial lookup has no catch, so its LicenseManagerException
 * reaches the caller.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.core.lic.LicenseManagerException;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(LicenseAdministrationService.class)
public class LicenseAdministrationServiceBean implements LicenseAdministrationService {

    private static final Logger log = LoggerFactory.getLogger(LicenseAdministrationServiceBean.class);
    private LicenseManager licenseManager;


    @EJB
    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public Response activateLicense(String licenseKey) {
        log.info("Start activating license");

        try {
            licenseManager.activateOnline(licenseKey);
        } catch (Exception error) {
            // The cause is logged only at debug level, so at info level the log shows this line
            // with no detail.
            log.error("Could not activate license");
            if (log.isDebugEnabled()) {
                log.debug("License exception: ", error);
            }
            // The key is escaped before it goes into the HTML body, so a key such as <x> is shown
            // as text rather than read as markup.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                    "License activation failed for license key " + escapeHtml(licenseKey)).build();
        }

        return Response.ok("License " + escapeHtml(licenseKey) + " activated").build();
    }

    /**
     * Replaces the five HTML-special characters; for example a<b&c becomes a&lt;b&amp;c. A null
     * key renders as the text null.
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        // The capacity is sized to the input; each entity replacement grows the builder beyond it.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public Response deactivateLicense() {
        log.info("Start deactivating license");
        try {
            // Same pattern as activation: any exception becomes a 500 with a fixed text, with the
            // cause visible only at debug level.
            licenseManager.deactivate();
        } catch (Exception error) {
            log.error("Could not deactivate license");
            if (log.isDebugEnabled()) {
                log.debug("License exception: ", error);
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("License deactivation failed").
                    build();
        }
        return Response.ok("License deactivated").build();
    }

    @Override
    public Response validateLicense() {
        try {
            // Any exception from validate yields the same 500 "License not valid." and nothing is
            // logged, so the cause is not recorded here.
            licenseManager.validate();
            return Response.ok("License is OK.").build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("License not valid.").build();
        }
    }

    @Override
    public Response getLicenseSerial() throws LicenseManagerException {
        // No try block: a LicenseManagerException propagates as declared instead of becoming a 500
        // text response.
        return Response.ok().entity(licenseManager.getSerial()).build();
    }

}
