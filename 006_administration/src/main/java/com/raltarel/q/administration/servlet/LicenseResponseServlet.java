/*
 * Reads an uploaded activation file at /System/licresponse and activates the license from its
 * bytes. Only POST does any work, and only after the referer and XSRF checks. The request must
 * have exactly two parts; the uploadFormElement part is read completely into memory and handed to
 * the license manager. A failed activation ends with a 500 status, and also triggers deactivation
 * when the manager is in one particular state.
 */
package com.raltarel.q.administration.servlet;

import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.core.lic.LicenseManagerException;
import com.raltarel.qp.core.servlet.XsrfProtectedHttpServlet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to read the uploaded activation file and activate the license from it
 */
@WebServlet(name = "licenseResponseServlet", urlPatterns = {"/System/licresponse"})
@MultipartConfig
public class LicenseResponseServlet extends XsrfProtectedHttpServlet {
    private static final long serialVersionUID = -564017016072973728L;
    Logger log = LoggerFactory.getLogger(this.getClass());

    @EJB
    LicenseManager licenseManager;

    // GET does nothing and returns an empty response.
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.debug("licenseResponseServlet doPost called.");
        if (hasCorrectRefererHeader(req) && hasCorrectXSRFToken(req)) {
            resp.setContentType("text/html");
            try {
                PrintWriter out = resp.getWriter();
                Collection<Part> parts = req.getParts();
                // Any other number of parts ends the request with a message and the default
                // status.
                if (parts == null || parts.size() != 2) {
                    out.write("Wrong number of attachments.");
                    return;
                }
                BufferedInputStream bis = new BufferedInputStream(req.getPart("uploadFormElement").getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the stream in 8192-byte chunks until read returns -1, so the whole file
                // is held in memory before activation.
                int numRead = 0;
                byte[] buf = new byte[8192];
                while ((numRead = bis.read(buf, 0, buf.length)) != -1) {
                    baos.write(buf, 0, numRead);
                }

                // Only LicenseManagerException is caught here; IOException and ServletException
                // from reading the parts go to the container.
                licenseManager.activateFromFile(baos.toByteArray());
            } catch (LicenseManagerException e) {
                try {
                    // If the manager reports state 6 after the failed activation, it is
                    // deactivated. A failing deactivation is ignored, so the 500 status is still
                    // set.
                    if (licenseManager.getState() == 6) {
                        licenseManager.deactivate();
                    }
                } catch (LicenseManagerException ignore) {
                }
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                log.error("Error occured during license request: " + e.getMessage());
            }
        } else {
            setResponseUnauthorized(resp);
        }

    }

}
