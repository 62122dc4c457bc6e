/*
 * Produces the license activation request on demand and returns it as a download at
 * /System/licrequest, for both GET and POST. When a licensekey parameter is present, it is set as
 * the serial on the license manager before the customer file is generated. Without that parameter,
 * the manager generates the file as it stands.
 */
package com.raltarel.q.administration.servlet;

import com.raltarel.qp.core.lic.LicenseManager;

import java.io.IOException;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to write the generated customer file to an attachment to be downloaded
 * as the activation file
 */
@WebServlet(name = "licenseRequestServlet", urlPatterns = {"/System/licrequest"})
public class LicenseRequestServlet extends HttpServlet {

    Logger log = LoggerFactory.getLogger(this.getClass());

    // Public, so other code can refer to the attachment name used in the download header.
    public static final String ACTIVATION_FILE_NAME = "activationFileToQM.dat";

    @EJB
    LicenseManager licenseManager;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.debug("licenseRequestServlet doGet called.");
        try {
            String licenseKey = req.getParameter("licensekey");
            if (licenseKey != null) {
                licenseManager.setSerial(licenseKey);
            }
            byte[] licenseRequest = licenseManager.generateCustomerFile();
            resp.setContentType("application/force-download");
            // The length comes from the generated byte array before anything is written, so the
            // header matches the body.
            resp.setContentLength(licenseRequest.length);
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + ACTIVATION_FILE_NAME + "\"");
            ServletOutputStream os = resp.getOutputStream();
            os.write(licenseRequest);
            os.flush();
        } catch (Exception e) {
            log.error("Error occured during license request: " + e.getMessage());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST behaves exactly like GET.
        doGet(req, resp);
    }


}
