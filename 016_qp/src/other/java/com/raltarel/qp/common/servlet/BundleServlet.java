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

/**
 * Servlet component for serving bundle (properties) files to clients via http get method.
 */
public class BundleServlet extends HttpServlet {

    private static final long serialVersionUID = -2253015353527054169L;

    private static final int STATUS_OK = 202;
    private static final int STATUS_NOT_FOUND = 404;
    // Only message bundles are served, such as "surfaceEditorMessages" or "surfaceEditorMessages_en"
    private static final String MESSAGE_BUNDLE_NAME = "(?i).*messages(_\\w+)?";

    private static final Logger log = LoggerFactory.getLogger(BundleServlet.class);

    /**
     * Handling HTTP Get requests containing a resource bundle file to be returned to client.
     *
     * @param request - the request from the client
     * @param response - the response to the client, containing either the bundle file content or not found status.
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ClassLoader resourceLoader = Thread.currentThread().getContextClassLoader();

        String resourceFilename = getResourceFilename(request.getPathInfo());

        if (!StringUtils.isBlank(resourceFilename) && resourceFilename.matches(MESSAGE_BUNDLE_NAME)) {

            InputStream propertiesStream = resourceLoader.getResourceAsStream(resourceFilename + ".properties");

            if (propertiesStream != null) {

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
                } finally {
                    IOUtils.closeQuietly(propertiesStream);
                }

            } else {
                response.setStatus(STATUS_NOT_FOUND);
            }
        } else {
            response.setStatus(STATUS_NOT_FOUND);
        }
    }

    // Strips the leading slash and the extension from the request path
    private String getResourceFilename(String pathInfo) {

        if (pathInfo != null) {
            int extensionIndex = pathInfo.indexOf(".");
            if (extensionIndex > 0) {
                return pathInfo.substring(1, extensionIndex);
            }
        }
        return null;
    }
}
