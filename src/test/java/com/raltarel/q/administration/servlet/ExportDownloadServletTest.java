/*
 * Checks the export download servlet against a real export folder under a temporary home
 * directory. setUp points the QP_HOME system property at a fresh temporary folder, ending in a
 * separator, and keeps the earlier value. tearDown restores or clears that value and deletes the
 * folder, so later tests see the old home. The test writes one file inside the export folder made
 * by ExportManagerBean and one beside it in the home. It downloads the first file twice and then
 * tries to reach the second by a relative path.
 */
package com.raltarel.q.administration.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.exportimport.ExportManagerBean;
import com.raltarel.qp.testsupport.ServletCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The backup page's export download: the prepared file is sent from the export folder once, then deleted. */
public class ExportDownloadServletTest {

    private File home;
    private String previousHome;

    @Before
    public void setUp() throws Exception {
        home = Files.createTempDirectory("qphome").toFile();
        // System.setProperty returns the earlier value, or null when there was none, and tearDown
        // uses that to choose between restoring and clearing.
        previousHome = System.setProperty("QP_HOME", home.getPath() + File.separator);
    }

    @After
    public void tearDown() {
        if (previousHome == null) {
            System.clearProperty("QP_HOME");
        } else {
            System.setProperty("QP_HOME", previousHome);
        }
        FileUtils.deleteQuietly(home);
    }

    @Test
    public void thePreparedExportIsSentAndDeletedAndNothingOutsideTheExportFolderIsServed() throws Exception {
        ExportManagerBean exportManager = new ExportManagerBean();
        ExportDownloadServlet servlet = new ExportDownloadServlet();
        CentralJpa.inject(servlet, "exportManager", exportManager);
        File export = new File(exportManager.createExportDir(), "export-2024-05-01 10-00-00.zip");
        byte[] content = "PK zipped configuration".getBytes(StandardCharsets.UTF_8);
        Files.write(export.toPath(), content);
        File outside = new File(home, "secret.zip");
        Files.write(outside.toPath(), content);

        ServletCall call = new ServletCall();
        call.params.put("pathParameter", export.getName());
        servlet.doGet(call.request(), call.response());
        assertArrayEquals(content, call.bytes.toByteArray());
        assertEquals("attachment; filename=" + export.getName(), call.responseHeaders.get("Content-Disposition"));
        assertFalse(export.exists());

        // The first download deleted the file, so a second request for the same name must get 404.
        ServletCall again = new ServletCall();
        again.params.put("pathParameter", export.getName());
        servlet.doGet(again.request(), again.response());
        assertEquals(404, again.status);

        // The parent steps point outside the export folder. A 404, with the file still present,
        // shows it was neither sent nor deleted.
        ServletCall escape = new ServletCall();
        escape.params.put("pathParameter", "../../secret.zip");
        servlet.doGet(escape.request(), escape.response());
        assertEquals(404, escape.status);
        assertTrue(outside.exists());
    }
}
