/*
 * Serves message-bundle properties files from the classpath in answer to HTTP GET requests. doGet
 * turns the request path info into a bundle name with getResourceFilename and checks it against a
 * case-insensitive pattern. It then loads that name plus ".properties" through the current
 * thread's context class loader and copies the bytes to the response. A blank or non-matching
 * name, a missing resource or a copy failure each end in status 404.
 */
package com.raltarel.qp.common.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleServlet extends HttpServlet {

    private static final long serialVersionUID = -2253015353527054169L;
    private static final int STATUS_OK = 202;
    private static final int STATUS_NOT_FOUND = 404;
    // Only message bundles are served, such as "surfaceEditorMessages" or "surfaceEditorMessages_en"
    private static final String MESSAGE_BUNDLE_NAME = "(?i).*messages(_\\w+)?";

    private static final Logger log = LoggerFactory.getLogger(BundleServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClassLoader resourceLoader = Thread.currentThread().getContextClassLoader();
        String resourceFilename = getResourceFilename(request.getPathInfo());
        // For "/surfaceEditorMessages_en.js" the name "surfaceEditorMessages_en" matches, but
        // "/config.js" gives "config", which fails the pattern.
        if (!StringUtils.isBlank(resourceFilename) && resourceFilename.matches(MESSAGE_BUNDLE_NAME)) {
            InputStream propertiesStream = resourceLoader.getResourceAsStream(resourceFilename + ".properties");
            if (propertiesStream != null) {
                try {
                    OutputStream responseOutputStream = response.getOutputStream();
                    try {
                        IOUtils.copy(propertiesStream, responseOutputStream);
                        response.setStatus(STATUS_OK);
                        if (log.isDebugEnabled()) {
                            log.debug("Serving resource bundle file '" + resourceFilename + "' to client");
                        }
                    } catch (IOException error) {
                        response.setStatus(STATUS_NOT_FOUND);
                        log.error("Error occurred when copying resource data to response. Error: " + error.getMessage());
                    }
                } finally {
                    // Closes the resource stream whether or not the copy succeeded.
                    IOUtils.closeQuietly(propertiesStream);
                }
            } else {
                response.setStatus(STATUS_NOT_FOUND);
            }
        } else {
            response.setStatus(STATUS_NOT_FOUND);
        }
    }

    // Takes the bundle name between the leading slash and the first dot of the path
    private String getResourceFilename(String pathInfo) {
        if (pathInfo != null) {
            int indexForFirstDot = pathInfo.indexOf(".");
            // Requires a dot after the first character: "/.js" gives an empty name, which the
            // blank check rejects, and a path with no dot yields null.
            if (indexForFirstDot > 0) {
                // Index 1 skips the leading slash of the path info.
                return pathInfo.substring(1, indexForFirstDot);
            }
        }
        return null;
    }

}
