/*
 * Serves a zipped agent log as a download at /System/logs. The agentId and logName query
 * parameters are passed to the daemon manager, which writes the log straight into the response
 * body. Failures are only logged, so the client receives whatever was written before the error.
 */
package com.raltarel.q.administration.servlet;

import com.raltarel.qp.core.agent.DaemonManager;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.io.OutputStream;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(urlPatterns = {"/System/logs"})
public class AgentLogsDownloadServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(AgentLogsDownloadServlet.class);

    @EJB
    private DaemonManager daemonManager;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String agentId = req.getParameter("agentId");
        String logName = req.getParameter("logName");
        download(agentId, logName, resp);
    }

    // logName must be non-null, because replace is called on it before the try block.
    public void download(String agentId, String logName, HttpServletResponse res) {
        // Slashes become dashes so a nested log name forms one file name; for example "server/app"
        // gives "server-app.zip".
        String fileName = logName.replace('/', '-').concat(".zip");
        try {
            OutputStream output = res.getOutputStream();
            res.setContentType("application/zip");
            res.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            // The manager writes into the response stream and returns the byte count, which is
            // then used as the content length.
            final int size = daemonManager.writeLogFile(agentId, logName, output);
            res.setContentLength(size);
        } catch (IOException e) {
            log.error("Could not open response output stream", QException.getQPStackTrace(e));
        } catch (QException e) {
            log.error("Could not write file " + fileName + " to response", e);
        }
    }
}
