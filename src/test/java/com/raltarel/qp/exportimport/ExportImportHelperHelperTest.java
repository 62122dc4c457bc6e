/*
 * Exercises ExportImportHelperHelper.doImport with an uploaded zip built in memory and every
 * manager replaced by a recording proxy. Each proxy appends "Type.method" to calls and gives 7.0
 * as the valid import version. The UserManagementExportManager proxy's importData also reads
 * roles.json from the folder it is handed, so tests check both the call order and what was
 * extracted. QP_HOME points into a fresh temporary directory for each test and is restored
 * afterwards. The tests cover a matching version, a different version and zip entries whose paths
 * lead out of their folder.
 */
package com.raltarel.qp.exportimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.qp.appointment.export.AppointmentExportManager;
import com.raltarel.qp.cfm.export.CfmExportManager;
import com.raltarel.qp.cfm.export.FaultJpaExportManager;
import com.raltarel.qp.cfm.export.StatDataExportManager;
import com.raltarel.qp.cms.export.CmsExportManager;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.fm.FaultDao;
import com.raltarel.qp.core.domain.stat.StatDataDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.widget.export.WidgetExportManager;
import com.raltarel.qp.customer.export.CustomerExportManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exportimport.ExportImportHelperHelper.OrchestraVersionDiffersException;
import com.raltarel.qp.se.export.SurfaceEditorExportManager;
import com.raltarel.qp.surfaceexplorer.export.SurfaceExplorerExportManager;
import com.raltarel.qp.sysadm.config.export.OrchestraVersionExportManagerBean;
import com.raltarel.qp.sysadm.config.export.SystemadmExportManager;
import com.raltarel.qp.usermgmt.export.UserManagementExportManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Importing an uploaded configuration export: version check, agent link, extraction and the components' order. */
public class ExportImportHelperHelperTest {

    /**
     * A real ExportManagerBean whose component managers are all recording proxies, injected by
     * field name in setUp.
     */
    private final ExportManagerBean exportManager = new ExportManagerBean();
    /**
     * All recorders share this one list, so it holds the calls of every proxy in the order they
     * happened.
     */
    private final List<String> calls = new ArrayList<>();
    private final ExportImportLogger log = new ExportImportLogger(ExportImportLogger.Type.IMPORT);
    private File home;
    private String previousHome;
    /**
     * Set only when the proxied UserManagementExportManager.importData runs, so it stays null if
     * the import never gets that far.
     */
    private String importedRoles;

    @Before
    public void setUp() throws Exception {
        home = Files.createTempDirectory("qphome").toFile();
        previousHome = System.getProperty("QP_HOME");
        // QP_HOME ends with a separator and names a qp folder inside the temporary directory, so
        // the import's folders such as qp/temp lie under home and tearDown removes them.
        System.setProperty("QP_HOME", home.getPath() + File.separator + "qp" + File.separator);
        for (Class<?> type : new Class<?>[] { SystemadmExportManager.class, CfmExportManager.class, SurfaceEditorExportManager.class,
                UserManagementExportManager.class, SurfaceExplorerExportManager.class, AppointmentExportManager.class,
                CustomerExportManager.class, WidgetExportManager.class, CmsExportManager.class, ConfigurationTimestampManager.class,
                CentralSystemManager.class }) {
            String name = type.getSimpleName();
            // The field name is the simple class name with a lowercase first letter, for example
            // CfmExportManager goes into cfmExportManager.
            CentralJpa.inject(exportManager, Character.toLowerCase(name.charAt(0)) + name.substring(1), recorder(type));
        }
        // The StatData and Fault export managers are real beans with recording DAOs, so their DAO
        // calls show up, such as StatDataDao.deleteAll.
        StatDataExportManager stat = new StatDataExportManager();
        CentralJpa.inject(stat, "statDataDao", recorder(StatDataDao.class));
        CentralJpa.inject(exportManager, "statDataExportManager", stat);
        FaultJpaExportManager faults = new FaultJpaExportManager();
        CentralJpa.inject(faults, "faultDAO", recorder(FaultDao.class));
        CentralJpa.inject(exportManager, "faultJpaExportManager", faults);
    }

    @After
    public void tearDown() throws Exception {
        // Restores the property exactly as it was, clearing it if none was set before.
        if (previousHome == null) {
            System.clearProperty("QP_HOME");
        } else {
            System.setProperty("QP_HOME", previousHome);
        }
        FileUtils.deleteDirectory(home);
    }

    @Test
    public void anExportOfThisVersionReplacesTheConfigurationWhileAgentsAreDisconnected() throws Exception {
        // The zip carries version "7.0", which matches the recorders' valid version, and one
        // roles.json data entry.
        upload("\"7.0\"", "roles.json");

        // The extracted file holds exactly the JSON that upload wrote into every data entry.
        assertEquals("[{\"name\":\"Clerk\"}]", importedRoles);
        // Agents are disconnected before any data is deleted, and reconnected only after the
        // timestamps are cleared. assertOrder allows other calls in between.
        assertOrder("WebSocketServer.disconnect", "UserManagementExportManager.deleteOldData", "StatDataDao.deleteAll",
                "SurfaceEditorExportManager.importData", "SystemadmExportManager.importData", "CfmExportManager.importData",
                "UserManagementExportManager.importData", "AppointmentExportManager.importData",
                "ConfigurationTimestampManager.deleteAllTimeStamps", "WebSocketServer.connect");
    }

    @Test
    public void anExportOfAnotherVersionChangesNothing() throws Exception {
        try {
            // 6.9 differs from 7.0, so doImport throws before disconnecting or deleting anything;
            // the test still expects WebSocketServer.connect to be called.
            upload("\"6.9\"", "roles.json");
            fail("another version must be refused");
        } catch (OrchestraVersionDiffersException e) {
            // refused before anything is removed
        }
        assertFalse(calls.contains("WebSocketServer.disconnect"));
        assertFalse(calls.contains("CmsExportManager.deleteOldData"));
        assertTrue(calls.contains("WebSocketServer.connect"));
    }

    @Test
    public void entriesLeadingOutOfTheirFolderAreNotWritten() throws Exception {
        try {
            // The first entry climbs out of media and the second out of the import folder.
            // doImport is expected to fail with E1062 and to write neither file.
            upload("\"7.0\"", "media/../../outside.txt", "../../outside.json");
            fail("a data entry outside the import folder must be refused");
        } catch (QException e) {
            assertEquals(QExceptionCode.E1062, e.getQExceptionCode());
        }
        assertFalse(new File(home, "outside.txt").exists());
        assertFalse(new File(home, "qp/temp/outside.json").exists());
        // Because of the failure no component import runs, yet the agents are still reconnected.
        assertFalse(calls.contains("UserManagementExportManager.importData"));
        assertTrue(calls.contains("WebSocketServer.connect"));
    }

    private void upload(String version, String... entries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The version file comes first, named OrchestraVersionExportManagerBean.FILENAME plus
        // .json; every further entry gets the same roles JSON as its content.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(OrchestraVersionExportManagerBean.FILENAME + ".json"));
            out.write(version.getBytes(StandardCharsets.UTF_8));
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write("[{\"name\":\"Clerk\"}]".getBytes(StandardCharsets.UTF_8));
            }
        }
        // getHeader returns a content disposition naming export.zip, and every other call gets a
        // fresh stream over the zip bytes, so repeated reads start at the beginning.
        Part part = (Part) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Part.class },
                (p, m, a) -> "getHeader".equals(m.getName()) ? "form-data; name=\"file\"; filename=\"export.zip\""
                        : new ByteArrayInputStream(zip.toByteArray()));
        // doImport receives a real ExportImportHelperBean, recording proxies for the websocket
        // server and media manager, and the export manager wired in setUp.
        ExportImportHelperHelper.doImport(part, new ExportImportHelperBean(), recorder(WebSocketServer.class),
                recorder(MediaManager.class), exportManager, log);
    }

    private void assertOrder(String... expected) {
        // indexOf finds the first occurrence and gives -1 for a missing call. Starting last at -1
        // means a missing call fails, because -1 is not greater than -1, and each later call must
        // appear at a higher index.
        int last = -1;
        for (String call : expected) {
            int index = calls.indexOf(call);
            assertTrue(call + " in order, calls: " + calls, index > last);
            last = index;
        }
    }

    /**
     * Builds a recorder for any interface: it logs the call and then answers according to the
     * rules below.
     */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            calls.add(type.getSimpleName() + "." + m.getName());
            // Every upload with version "7.0" passes the version check.
            if ("getValidOrchestraImportVersion".equals(m.getName())) {
                return "7.0";
            }
            if ("getSystemParameterValueForDefaultAgentProfile".equals(m.getName())) {
                return "unittemplates";
            }
            if (type == UserManagementExportManager.class && "importData".equals(m.getName())) {
                // a[0] is the extraction folder handed to importData; it is joined directly with
                // the file name, so it must end with a separator.
                importedRoles = new String(Files.readAllBytes(new File(a[0] + "roles.json").toPath()), StandardCharsets.UTF_8);
            }
            // boolean methods get false because a proxy cannot return null for a primitive result;
            // every other method gets null.
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }
}
