/*
 * Implements the system administration REST contract as a stateless EJB that delegates to injected
 * managers. Imports run through ExportImportHelperHelper with this bean's web socket, media and
 * export managers. Exports are written by ExportManager into its export directory, then copied or
 * streamed. The factory reset goes to DataCleanManager, and language calls go to LanguageManager.
 * Import and URL-export failures are logged and answered with the FAILED markers; the other
 * operations pass QException on to the caller.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.domain.lang.LanguageDto;
import com.raltarel.qp.core.domain.lang.LanguageManager;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportManager;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exportimport.ExportImportHelperBean;
import com.raltarel.qp.exportimport.ExportImportHelperHelper;
import com.raltarel.qp.validation.DataCleanManager;

import java.io.File;
import java.net.URI;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The central configuration over REST: import and export of the whole configuration, the factory
 * reset ("clean") and the system languages.
 */
@Stateless
@Local(SystemAdministrationService.class)
public class SystemAdministrationServiceBean implements SystemAdministrationService {

    private static final Logger log = LoggerFactory.getLogger(SystemAdministrationServiceBean.class);

    /**
     * Plain-text markers returned in place of a result, visible throughout the package.
     */
    static final String FAILED = "FAILED";
    static final String FAILED_INVALID_VERSION = "FAILED_INVALID_VERSION";

    @EJB
    private ExportManager exportManager;
    @EJB
    private WebSocketServer webSocketServer;
    @EJB
    private MediaManager mediaManager;
    @EJB
    private DataCleanManager dataCleanManager;
    @EJB
    private LanguageManager languageManager;

    /**
     * Imports the configuration export found at the URL given as body; the answer is the import
     * log.
     */
    @Override
    public Response importConfiguration(String configuration, Boolean skipDelete) {
        // A fresh logger per call collects the import's output, which becomes the response body.
        ExportImportLogger importLogger = new ExportImportLogger(ExportImportLogger.Type.IMPORT);
        try {
            // A null body throws NullPointerException on trim, which ends in the generic FAILED
            // answer. A null skipDelete counts as false.
            ExportImportHelperHelper.doImport(configuration.trim(), new ExportImportHelperBean(), webSocketServer, mediaManager,
                    exportManager, importLogger, Boolean.TRUE.equals(skipDelete));
            return Response.ok(importLogger.printOutput()).build();
        } catch (ExportImportHelperHelper.OrchestraVersionDiffersException e) {
            // A differing export version is answered as a client error (400) with its own marker,
            // while any other failure is a 500 with FAILED. This narrower catch has to stay ahead
            // of the general one.
            return Response.status(Status.BAD_REQUEST).entity(FAILED_INVALID_VERSION).build();
        } catch (Exception e) {
            log.error("Import of configuration from [{}] failed.", configuration, e);
            return Response.serverError().entity(FAILED).build();
        }
    }

    /**
     * Exports the configuration to the file named by the body (a file URL or a path) and answers
     * that file's path.
     */
    @Override
    public String exportConfigurationToUrl(String configUrl) {
        try {
            String target = configUrl.trim();
            // For example, "file:/tmp/x.zip" is parsed as a URI and "/tmp/x.zip" is taken as a
            // plain path. A file URI with a query or fragment throws, which answers FAILED.
            File targetFile = target.startsWith("file:") ? new File(URI.create(target)) : new File(target);
            // Each call runs a fresh export first, and the copy replaces any existing target file.
            FileUtils.copyFile(exportFile(), targetFile);
            // The answer is the path on this server, so a relative "x.zip" comes back resolved
            // against the working directory.
            return targetFile.getAbsolutePath();
        } catch (Exception e) {
            log.error("Export of configuration to [{}] failed.", configUrl, e);
            return FAILED;
        }
    }

    @Override
    public Response exportConfigurationAsStream() throws QException {
        File file = exportFile();
        // The File entity makes JAX-RS stream the file's bytes, and the header names the download
        // after the export file.
        return Response.ok(file).header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"").build();
    }

    /**
     * Resets the central configuration to its factory state; a given token must name a live
     * session. The answer is the clean log.
     */
    @Override
    public Response cleanCentralConfiguration(String sessionToken) throws QException {
        // With a null token no check is made. A token that is given but unknown to SecurityUtil
        // gets 401 before any data is touched.
        if (sessionToken != null && SecurityUtil.getSession(sessionToken) == null) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        ExportImportLogger cleanLogger = dataCleanManager.factoryResetData();
        return Response.ok(cleanLogger.printOutput()).build();
    }

    @Override
    public Response createLanguage(LanguageDto language) throws QException {
        return Response.ok(languageManager.createLanguage(language)).build();
    }

    @Override
    public Response getLanguages() throws QException {
        List<LanguageDto> languages = languageManager.getSystemLanguages();
        // The anonymous GenericEntity subclass keeps the List<LanguageDto> type that erasure would
        // otherwise drop, so the JAX-RS writer can serialize the elements.
        return Response.ok(new GenericEntity<List<LanguageDto>>(languages) {}).build();
    }

    @Override
    public Response deleteLanguage(Integer id) throws QException {
        languageManager.deleteLanguage(id);
        // Answers 204 with no body.
        return Response.noContent().build();
    }

    private File exportFile() throws QException {
        // exportData returns only a file name, which is looked up under the directory that
        // createExportDir gives.
        String fileName = exportManager.exportData();
        return new File(exportManager.createExportDir(), fileName);
    }
}
