/*
 * Unpacks an exported configuration zip, routing each entry by its name. Entries ending in .json
 * go to the export manager as text, "media" entries go under the QP_HOME directory, "lang" and
 * "stat-jobs" entries go under QP_HOME/conf, and "widgets" entries go to importWidget. Any other
 * entry is ignored. Every file written to disk first passes a canonical-path check against its
 * target directory. The class also supplies the version check that scans the zip for the version
 * JSON entry, plus small helpers for temp paths and streams.
 */
package com.raltarel.qp.exportimport;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportManager;
import com.raltarel.qp.core.util.FileUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.config.export.OrchestraVersionExportManagerBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportImportHelperBean implements ExportImportHelper {

    private static final Logger log = LoggerFactory.getLogger(ExportImportHelperBean.class);
    /**
     * Despite the name, this is read with System.getProperty, so it must be set as a JVM system
     * property. In importZipEntries, a missing value makes new File(null) throw
     * NullPointerException.
     */
    private static final String QP_HOME_ENV = "QP_HOME";

    @Override
    public void importZipEntries(ZipInputStream zipInputStream, String importDir, ExportManager exportManager, Boolean skipImportWidgetsAndUnitTemplatesFiles) throws IOException, QException {

        ZipEntry zipEntry;
        // The order of the checks decides routing. For example, "media/x.json" matches the .json
        // test first and goes to importZipEntry, not into the media folder.
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            if (isJsonEntry(zipEntry)) {
                // Reads only up to the end of the current entry, because ZipInputStream signals
                // end of stream at each entry boundary. The text is decoded with the platform
                // default charset.
                String json = IOUtils.toString(zipInputStream);
                exportManager.importZipEntry(importDir, zipEntry.getName(), json);
            } else if (isMediaEntry(zipEntry)) {
                // "agentProfiles" may appear anywhere in the name. For example,
                // "media/agentProfiles/a.png" is skipped when the flag is true.
                if ((isAgentProfileEntry(zipEntry)) && skipImportWidgetsAndUnitTemplatesFiles) {
                    continue;
                } else {
                    String rootInstallFolderPath = System.getProperty(QP_HOME_ENV);
                    File rootDir = new File(rootInstallFolderPath);
                    // An entry such as "media/../../x" resolves outside rootDir and is logged and
                    // skipped instead of unpacked.
                    if (isInsideDirectory(rootDir, zipEntry)) {
                        FileUtil.unzip(zipInputStream, zipEntry, rootDir);
                    } else {
                        log.warn("Skipping import entry outside of target directory: {}", zipEntry.getName());
                    }
                }
            } else if (isLangEntry(zipEntry) || isStatTransformationEntry(zipEntry)) {
                String confFolderPath = System.getProperty(QP_HOME_ENV) + getFileSeparator() + "conf";
                File confDir = new File(confFolderPath);
                if (isInsideDirectory(confDir, zipEntry)) {
                    FileUtil.unzip(zipInputStream, zipEntry, confDir);
                } else {
                    log.warn("Skipping import entry outside of target directory: {}", zipEntry.getName());
                }
            } else if (isWidgetEntry(zipEntry)) {
                // A widget is imported only when the flag is false, and only when the cleaned path
                // yields a non-empty file name.
                if (!skipImportWidgetsAndUnitTemplatesFiles) {
                    String name = FileUtil.cleanEntryName(zipEntry.getName());
                    String widgetFileName = FileUtil.getFileFromPath(name);
                    if (widgetFileName.length() > 0) {
                        exportManager.importWidget(widgetFileName, zipInputStream);
                    }
                }
            }
        }
    }

    @Override
    public void removeFiles(ExportImportLogger importLogger, ExportManager exportManager, Boolean skipDeletewidgetsAndUnitTemplatesFiles) throws QException {
        if (!skipDeletewidgetsAndUnitTemplatesFiles) {
            exportManager.deleteUnitTemplateFiles();
            exportManager.deleteWidgets();
        }
        exportManager.removeContentResources(importLogger);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator in
     * the prefix stops a sibling from matching. For example, with base "/opt/qp", the entry
     * "../qp2/x" becomes "/opt/qp2/x", which does not start with "/opt/qp/".
     */
    private boolean isInsideDirectory(File baseDir, ZipEntry zipEntry) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = new File(baseDir, zipEntry.getName()).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    private boolean isAgentProfileEntry(ZipEntry zipEntry) {
        return zipEntry.getName().contains("agentProfiles");
    }

    private boolean isWidgetEntry(ZipEntry zipEntry) {
        return zipEntry.getName().startsWith("widgets");
    }

    private boolean isMediaEntry(ZipEntry zipEntry) {
        return zipEntry.getName().startsWith("media");
    }

    private boolean isLangEntry(ZipEntry zipEntry) {
        return zipEntry.getName().startsWith("lang");
    }

    private boolean isStatTransformationEntry(ZipEntry zipEntry) {
        return zipEntry.getName().startsWith("stat-jobs");
    }

    private boolean isJsonEntry(ZipEntry zipEntry) {
        return zipEntry.getName().endsWith(".json");
    }

    public File writeStreamToFile(InputStream requestStream, File tempFile) throws IOException {
        // Opens in append mode, so bytes are added after any existing content. The request stream
        // is not closed here and stays with the caller.
        try (OutputStream out = new FileOutputStream(tempFile, true)) {
            IOUtils.copy(requestStream, out);
        }
        return tempFile;
    }

    /**
     * The caller owns and must close the returned stream.
     */
    public InputStream getInputStreamFromFile(File tempFile) throws FileNotFoundException {
        return new FileInputStream(tempFile);
    }

    @Override
    public String getTempPath() {
        // The result ends with a separator. For example, QP_HOME "/opt/qp" on a Unix system gives
        // "/opt/qp/temp/".
        Properties p = System.getProperties();
        String userDirPath = p.getProperty(QP_HOME_ENV);
        return userDirPath + getFileSeparator() + "temp" + getFileSeparator();
    }

    @Override
    public String getFileSeparator() {
        Properties p = System.getProperties();
        return p.getProperty("file.separator");
    }

    /**
     * Compares the version stored in the import file with the valid import
     * version of this installation.
     *
     * @return true if the versions are equal, false otherwise or if the
     *         import file contains no version entry
     */
    @Override
    public boolean validateOrchestraVersion(File tempFile, ExportManager exportManager) throws IOException, QException {
        // The method returns at the first entry whose name ends with the version file name plus
        // ".json". The comparison is an exact text match against the quoted version, so any extra
        // whitespace or newline in the entry makes it fail.
        try (InputStream tempFileStream = getInputStreamFromFile(tempFile)) {
            try (ZipInputStream zipInputStream = new ZipInputStream(tempFileStream)) {
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (zipEntry.getName().endsWith(OrchestraVersionExportManagerBean.FILENAME + ".json")) {

                        String validOrchestraVersion = getValidOrchestraVersionAsJson(exportManager);
                        String importVersionJson = IOUtils.toString(zipInputStream);

                        if (importVersionJson != null) {
                            log.info("Importing from version : " + importVersionJson
                                    + ", expected version : "
                                    + validOrchestraVersion);
                            return validOrchestraVersion.equals(importVersionJson);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any scheme java.net.URL can open works here, such as file: or http:. The caller must close
     * the returned stream.
     */
    public InputStream getInputStreamFromUrl(String stringUrl) throws IOException {

        URL url = new URL(stringUrl);
        return url.openStream();
    }

    private String getValidOrchestraVersionAsJson(ExportManager exportManager) throws QException {
        String validOrchestraVersion = exportManager.getValidImportVersion();
        // The quotes make the value match a bare JSON string literal. For example, 5.0 becomes
        // "\"5.0\"", which is compared with the entry's raw text.
        validOrchestraVersion = "\"" + validOrchestraVersion + "\"";
        return validOrchestraVersion;
    }
}
