/*
 * Imports an uploaded export archive at /System/import and writes the import log text back as the
 * response body. After the referer and XSRF checks the request must carry exactly two parts. The
 * importFormElement part goes, together with the injected export manager, media manager and
 * WebSocket server, to ExportImportHelperHelper.doImport, which records its progress in an
 * ExportImportLogger. Failures become plain-text codes: a version mismatch gives
 * FAILED_INVALID_VERSION and other exceptions give FAILED. A temporary-file creation failure is
 * rethrown as its cause instead.
 */
package com.raltarel.q.administration.servlet;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportManager;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.servlet.XsrfProtectedHttpServlet;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exportimport.ExportImportHelper;
import com.raltarel.qp.exportimport.ExportImportHelperBean;
import com.raltarel.qp.exportimport.ExportImportHelperHelper;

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

@WebServlet(name = "importServlet", urlPatterns = {"/System/import"})
@MultipartConfig
public class ImportServlet extends XsrfProtectedHttpServlet {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @EJB
    private ExportManager exportManager;
    @EJB
    private WebSocketServer webSocketServer;
    @EJB
    private MediaManager mediaManager;
    // Defaults to ExportImportHelperBean. The setter swaps in another helper, which is used from
    // the next doPost call onward.
    private ExportImportHelper exportImportHelper = new ExportImportHelperBean();

    public void setExportImportHelper(ExportImportHelper exportImportHelper) {
        this.exportImportHelper = exportImportHelper;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET only logs and writes no body.
        log.debug("importservlet doGet called.");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.debug("importservlet doPost called.");
        if (hasCorrectRefererHeader(req) && hasCorrectXSRFToken(req)) {
            final PrintWriter out = resp.getWriter();
            final Collection<Part> parts = req.getParts();
            // Any part count other than two gets a plain-text message with the default status, and
            // no import is attempted.
            if (parts == null || parts.size() != 2) {
                out.write("Wrong number of attachments.");
                return;
            }
            Part importPart = req.getPart("importFormElement");
            ExportImportLogger importLogger = new ExportImportLogger(ExportImportLogger.Type.IMPORT);
            try {
                ExportImportHelperHelper.doImport(importPart, exportImportHelper, webSocketServer, mediaManager, exportManager, importLogger);
                out.write(importLogger.printOutput());
            } catch (ExportImportHelperHelper.TemporaryFileCreationException e) {
                // The wrapped cause is rethrown, so the failure reaches the container instead of
                // being written as FAILED.
                throw e.getCause();
            } catch (ExportImportHelperHelper.OrchestraVersionDiffersException e) {
                // This catch must stay before the general Exception catch, or a version mismatch
                // would be reported as plain FAILED.
                this.handleInvalidVersion(resp, out);
            } catch (Exception e) {
                this.handleException(e, resp, out, "FAILED");
            }
        } else {
            setResponseUnauthorized(resp);
        }
    }

    // The writer is flushed so the code reaches the client at once.
    private void handleInvalidVersion(HttpServletResponse resp, PrintWriter out) {
        setErrorHeaders(resp);
        out.write("FAILED_INVALID_VERSION");
        out.flush();
    }

    // textData becomes the whole body after the exception is logged, with only the content type
    // changed.
    private void handleException(Exception e, HttpServletResponse resp, PrintWriter out, String textData) {
        this.logExceptionWithStackTrace(e);
        setErrorHeaders(resp);
        out.write(textData);
    }

    // Logs the message and then each stack frame as a separate error line.
    private void logExceptionWithStackTrace(Exception e) {
        log.error(e.getMessage());
        for (StackTraceElement elem : e.getStackTrace()) {
            log.error(elem.toString());
        }
    }

    // Only the content type is set; the status stays at its default.
    private void setErrorHeaders(HttpServletResponse resp) {
        resp.setContentType("text/html");
    }
}
