/*
 * Runs a complete configuration import, from either an uploaded servlet Part or a URL. Both public
 * entry points wrap their source in a RequestStreamFactory and a FileNameFactory, then delegate to
 * one private doImport. That method stages the data in a temporary zip, creates the import
 * directory, verifies the version, and disconnects the WebSocket server. It then removes old
 * files, unpacks the zip, rescans media and imports the data. Whatever happens after the temp file
 * exists, the WebSocket server is reconnected and the temp file deleted.
 */
package com.raltarel.qp.exportimport;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportManager;
import com.raltarel.qp.core.export.util.CentralServletUtil;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportImportHelperHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportImportHelperHelper.class);

    /**
     * Thrown when the staged zip's version entry does not match this installation's valid import
     * version.
     */
    public static class OrchestraVersionDiffersException extends Exception {
    }

    /**
     * Wraps a failure of File.createTempFile. getCause is overridden to return the stored
     * IOException typed as such.
     */
    public static class TemporaryFileCreationException extends Exception {

        private IOException cause;

        TemporaryFileCreationException(IOException cause) {
            this.cause = cause;
        }

        @Override
        public IOException getCause() {
            return cause;
        }
    }

    /**
     * Lets the private doImport open the source stream itself, inside its try-with-resources, so
     * the stream is closed however the import ends.
     */
    private interface RequestStreamFactory {

        InputStream getInputStream() throws IOException;
    }

    private interface FileNameFactory {

        String getFileName();
    }

    /**
     * Always passes false, so uploaded imports delete and reimport widgets and unit templates.
     */
    public static void doImport(final Part importPart, final ExportImportHelper helper, final WebSocketServer server,
            final MediaManager mediaManager, final ExportManager exportManager,
            final ExportImportLogger importLogger) throws OrchestraVersionDiffersException,
            TemporaryFileCreationException, IOException, QException {
        doImport(new RequestStreamFactory() {
            @Override
            public InputStream getInputStream() throws IOException {
                return importPart.getInputStream();
            }
        },
                new FileNameFactory() {
            @Override
            public String getFileName() {
                return CentralServletUtil.getFilename(importPart);
            }
        },
                helper,
                server,
                mediaManager,
                exportManager,
                importLogger,
                false);
    }

    /**
     * The caller chooses whether widgets, unit templates and agent-profile media are left
     * untouched.
     */
    public static void doImport(final String url, final ExportImportHelper helper, final WebSocketServer server,
            final MediaManager mediaManager, final ExportManager exportManager,
            final ExportImportLogger importLogger, final Boolean skipDeleteWidgetsAndUnitTemplatesFiles) throws OrchestraVersionDiffersException,
            TemporaryFileCreationException, QException, IOException {
        doImport(new RequestStreamFactory() {
            @Override
            public InputStream getInputStream() throws IOException {
                return helper.getInputStreamFromUrl(url);
            }
        },
                new FileNameFactory() {
            @Override
            public String getFileName() {
                return parseFileNameFromUrl(url);
            }
        },
                helper,
                server,
                mediaManager,
                exportManager,
                importLogger,
                skipDeleteWidgetsAndUnitTemplatesFiles);
    }

    private static void doImport(RequestStreamFactory requestStreamFactory, final FileNameFactory fileNameFactory, final ExportImportHelper helper, final WebSocketServer server,
            final MediaManager mediaManager, final ExportManager exportManager,
            final ExportImportLogger importLogger, final Boolean skipDeleteWidgetsAndUnitTemplatesFiles) throws OrchestraVersionDiffersException,
            TemporaryFileCreationException, QException, IOException {
        File tempFile;

        try {
            // Created in the JVM default temp directory, not in the QP_HOME temp path.
            tempFile = File.createTempFile("import", ".zip");
        } catch (IOException ioe) {
            throw new TemporaryFileCreationException(ioe);
        }
        try (InputStream requestStream = requestStreamFactory.getInputStream()) {
            try (InputStream tempFileStream = helper.getInputStreamFromFile(tempFile)) {
                // The zip stream is opened while the temp file is still empty. It reads nothing
                // until importZipEntries, and by then writeStreamToFile has filled the file, so
                // that write must stay before the import call.
                try (ZipInputStream zipInputStream = new ZipInputStream(tempFileStream)) {

                    String fileName = fileNameFactory.getFileName();
                    String importDir = exportManager.createImportDir(fileName);
                    helper.writeStreamToFile(requestStream, tempFile);
                    // A mismatch throws before the disconnect, yet the finally block still calls
                    // connect.
                    if (!helper.validateOrchestraVersion(tempFile, exportManager)) {
                        throw new OrchestraVersionDiffersException();
                    }

                    LOGGER.debug("Stopping WebSocket communication before import");
                    server.disconnect();
                    // Old files are removed before the new entries are unpacked, so replaced
                    // content is cleared first.
                    helper.removeFiles(importLogger, exportManager, skipDeleteWidgetsAndUnitTemplatesFiles);
                    helper.importZipEntries(zipInputStream, importDir, exportManager,
                            skipDeleteWidgetsAndUnitTemplatesFiles);

                    // The rescan runs after the media files are unpacked and before importData.
                    mediaManager.scanMediaRepoForResourcesWithoutChecksum();
                    exportManager.importData(importDir, importLogger, skipDeleteWidgetsAndUnitTemplatesFiles);

                }
            }
        } finally {
            LOGGER.debug("Starting WebSocket communication after import");
            // Also reached when doImport fails partway, for example on a version mismatch. It is
            // not reached if temp file creation failed, because that throw happens before the try.
            server.connect();
            FileUtils.deleteQuietly(tempFile);
        }
    }

    private static String parseFileNameFromUrl(String url) {
        String fileName;
        if (url.contains("\\") && url.toLowerCase().startsWith("file://")) {
            fileName = url
                    .substring(url.lastIndexOf("\\") + 1);
        } else {
            if (url.indexOf("/") > 0) {
                fileName = url.substring(url.lastIndexOf("/") + 1);
            } else {
                fileName = url;
            }
        }
        return fileName;
    }
}
