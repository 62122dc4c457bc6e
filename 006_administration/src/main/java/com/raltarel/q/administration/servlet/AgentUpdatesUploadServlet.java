/*
 * Accepts a multipart POST that carries an agent archive and a caller-chosen folder name, checks
 * the archive's file structure in a temporary directory, and installs it into the media repository
 * only if that check passes. Requests that fail the referer or XSRF checks get an unauthorized
 * response, and a folder name that is not a single path segment gets 400. Each outcome is written
 * to the body as a serialized AgentProfileUpdateResponse.
 */
package com.raltarel.q.administration.servlet;

import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.servlet.XsrfProtectedHttpServlet;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.init.AgentProfileInstaller;
import com.raltarel.qp.sysadm.manager.AgentProfileManager;
import com.raltarel.qp.sysadm.validation.AgentProfileFileStructureValidator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(urlPatterns = {"/System/agentUpdates"})
@MultipartConfig
public class AgentUpdatesUploadServlet extends XsrfProtectedHttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(AgentUpdatesUploadServlet.class);

    @EJB
    private AgentProfileInstaller agentProfileInstaller;

    @EJB
    private MediaManager mediaManager;

    @EJB
    private AgentProfileManager agentProfileManager;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Both checks must pass before any request parameter or upload part is read.
        if (hasCorrectRefererHeader(request) && hasCorrectXSRFToken(request)) {
            String folderName = request.getParameter("folderNameParameter");
            // The folder name is passed to every directory-creating call below, so it is rejected
            // here before any directory exists.
            if (!isPlainDirectoryName(folderName)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            Part part = request.getPart("agentWar");
            response.setContentType("text/html");
            // This is set only once installation starts, so the catch block calls
            // removeProfileDirectorySilent only for failures after validation has passed.
            boolean installing = false;
            try {
                File tempProfileDirectory = agentProfileInstaller.createTempProfileDirectory(folderName);
                // The part's stream is opened again for installation below, so the upload is read
                // twice: once to extract it for validation and once to install it.
                List<String> filePaths = agentProfileInstaller.extractAndReturnFilePaths(part.getInputStream(), tempProfileDirectory);
                List<String> missingFiles = new ArrayList<>();

                AgentProfileUpdateResponse updateResponse = new AgentProfileUpdateResponse();

                // The validator also fills missingFiles, which is returned in both the accepted
                // and the invalid case.
                if (this.isAgentProfileFileAccepted(filePaths, missingFiles)) {
                    updateResponse.setResponse(AgentProfileUpdateResponse.Response.ACCEPTED_FORMAT);
                    // The profile is marked invalid before its files are written and valid again
                    // after the repository scan. If a QException occurs in between, the flag is
                    // not set back to true.
                    agentProfileManager.setProfileValid(folderName, false);
                    installing = true;
                    mediaManager.createProfileDirectory(part.getInputStream(), folderName);
                    mediaManager.scanMediaRepoForResourcesWithoutChecksum();
                    agentProfileManager.setProfileValid(folderName, true);
                    agentProfileInstaller.removeProfileDirectoryIfExists(tempProfileDirectory);
                } else {
                    updateResponse.setResponse(AgentProfileUpdateResponse.Response.INVALID_FORMAT);
                    agentProfileInstaller.removeProfileDirectoryIfExists(tempProfileDirectory);
                }
                updateResponse.setMissingFiles(missingFiles);
                this.writeJsonResponse(response, updateResponse);
            } catch (QException e) {
                log.error(e.getStackTrace().toString());
                if (installing) {
                    agentProfileInstaller.removeProfileDirectorySilent(folderName);
                }
                AgentProfileUpdateResponse updateResponse = new AgentProfileUpdateResponse();
                updateResponse.setResponse(AgentProfileUpdateResponse.Response.ERROR_EXTRACTING);
                this.writeJsonResponse(response, updateResponse);
            }
        } else {
            setResponseUnauthorized(response);
        }
    }

    // A failure to serialize or write is only logged, so the client may receive an empty body.
    private void writeJsonResponse(HttpServletResponse response, AgentProfileUpdateResponse updateResponse) {
        try {
            String json = ExportUtil.getJsonFromObject(updateResponse);
            response.getWriter().print(json);
        } catch (QException | IOException e) {
            log.error(e.getMessage());
        }
    }

    // "agent1" passes. "..", "a/b" and "a\b" fail. The last check also requires the name to equal
    // its own final path component as File reports it.
    private static boolean isPlainDirectoryName(String name) {
        return name != null
                && !name.isEmpty()
                && !".".equals(name)
                && !"..".equals(name)
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.equals(new File(name).getName());
    }

    private boolean isAgentProfileFileAccepted(List<String> filePaths, List<String> missingFiles) {
        AgentProfileFileStructureValidator agentProfileFileStructureValidator = new AgentProfileFileStructureValidator();
        return agentProfileFileStructureValidator.validateProfileRequirements(filePaths, missingFiles);
    }
}
