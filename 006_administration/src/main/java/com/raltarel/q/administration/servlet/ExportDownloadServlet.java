/*
 * Serves one export archive over HTTP GET and then removes it from disc. doGet resolves the
 * requested name against the folder from ExportManager.createExportDir. It answers 404 unless that
 * name is an existing regular file directly in that folder. Otherwise it streams the file as a zip
 * attachment and hands its path to ExportManager.deleteOldExportFile.
 */
package com.raltarel.q.administration.servlet;

import com.raltarel.qp.core.export.ExportManager;
import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the export file that ExportManager.exportData prepared, named by the form field "pathParameter" of the backup
 * page, from the export folder, and deletes it afterwards.
 */
@WebServlet(name = "exportServlet", urlPatterns = {"/System/export"})
public class ExportDownloadServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ExportDownloadServlet.class);

    @EJB
    private ExportManager exportManager;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String fileName = req.getParameter("pathParameter");
        File file;
        try {
            // A null parameter becomes an empty child name here only so that the File can be
            // built; the check below still rejects the request because fileName is null.
            file = new File(exportManager.createExportDir(), fileName == null ? "" : fileName);
        } catch (QException e) {
            throw new ServletException(e.getMessage(), e);
        }
        // Only a plain file name of the export folder is served.
        if (fileName == null || !fileName.equals(file.getName()) || !file.isFile()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            // The length is read from the file before copying starts, so the header matches the
            // size at that moment.
            resp.setContentLengthLong(file.length());
            Files.copy(file.toPath(), resp.getOutputStream());
        } finally {
            log.debug("Export file " + fileName + " sent, deleting it");
            // Runs in finally, so the file is deleted after a complete copy and also after a
            // failed one; the 404 path returns earlier and deletes nothing.
            exportManager.deleteOldExportFile(file.getPath());
        }
    }
}
