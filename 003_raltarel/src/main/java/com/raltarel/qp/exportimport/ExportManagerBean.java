/*
 * Builds a full-system configuration export as one zip file and imports one back, by delegating
 * each data area to an injected component export manager. On export, getExportFileName and
 * createExportDir fix the target path, and each manager writes its entries into a single shared
 * ZipOutputStream, followed by copies of the media, language and stat-job folders under QP_HOME.
 * On import, the caller first gets a folder from createImportDir and fills it through
 * importZipEntry, importUnitTemplateFile or importWidget. Then importData deletes old data and
 * imports each area in a fixed order, and finally empties the folder and clears the configuration
 * timestamps. Paths are built by joining strings from the QP_HOME system property.
 */
package com.raltarel.qp.exportimport;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.appointment.export.AppointmentExportManager;
import com.raltarel.qp.cfm.export.CfmExportManager;
import com.raltarel.qp.cfm.export.FaultJpaExportManager;
import com.raltarel.qp.cfm.export.StatDataExportManager;
import com.raltarel.qp.cms.export.CmsExportManager;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.export.ExportIdMapper;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportManager;
import com.raltarel.qp.core.util.FileUtil;
import com.raltarel.qp.core.widget.export.WidgetExportManager;
import com.raltarel.qp.customer.export.CustomerExportManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.se.export.SurfaceEditorExportManager;
import com.raltarel.qp.surfaceexplorer.export.SurfaceExplorerExportManager;
import com.raltarel.qp.sysadm.config.export.SystemadmExportManager;
import com.raltarel.qp.usermgmt.export.UserManagementExportManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.security.PermitAll;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@PermitAll
public class ExportManagerBean implements ExportManager {

    private final Logger log = LoggerFactory.getLogger(ExportManagerBean.class);

    /**
     * Name of the system property that defines the QueueManager home
     * directory
     */
    private static final String QP_HOME_ENV = "QP_HOME";

    /**
     * String containing default name of folder that wold contain media files
     * e.g "/media"
     */
    public static final String DEFAULT_MEDIA_FOLDER = "/media";



    /**
     * Path below QP_HOME. The leading slash is needed because exportCompleteDirectory appends it
     * directly, and its files go into the zip under "lang".
     */
    public static final String DEFAULT_LANG_FOLDER = "/conf/lang";

    /**
     * Path below QP_HOME whose files go into the zip under "stat-jobs".
     */
    public static final String DEFAULT_STAT_TRANSFORMATION_FOLDER = "/conf/stat-jobs";

    /**
     * Used only to get the server time for the export file name.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * Each injected component manager writes its own zip entries on export and deletes and
     * reimports its own data on import.
     */
    @EJB
    private SystemadmExportManager systemadmExportManager;

    @EJB
    private CfmExportManager cfmExportManager;

    @EJB
    private SurfaceEditorExportManager surfaceEditorExportManager;

    @EJB
    private UserManagementExportManager userManagementExportManager;

    @EJB
    private SurfaceExplorerExportManager surfaceExplorerExportManager;

    @EJB
    private AppointmentExportManager appointmentExportManager;

    @EJB
    private CustomerExportManager customerExportManager;

    @EJB
    private WidgetExportManager widgetExportManager;

    @EJB
    private StatDataExportManager statDataExportManager;

    @EJB
    private FaultJpaExportManager faultJpaExportManager;
    
    @EJB
    private CmsExportManager cmsExportManager;

    /**
     * Stores the imported unit template files.
     */
    @EJB
    private FileService fileService;

    /**
     * Supplies the unit template content path from the system parameters.
     */
    @EJB
    private CentralSystemManager centralSystemManager;

    /**
     * All its timestamps are deleted as the last step of importData.
     */
    @EJB
    private ConfigurationTimestampManager configurationTimestampManager;

    /**
     * Export system configuration.
     * Exports all data realted to the system.
     * @return name of the export file.
     * @throws QException if it was unable to export the configuration.
     */
    @Override
    public String exportData() throws QException {
        log.debug("Starting to export all data for a full system");
        // The name is fixed before anything is written, so the IOException handler can report it.
        String fileName = getExportFileName();
        // The returned path ends with a separator, so the file name can be appended directly.
        String exportDir = createExportDir();

        // Try-with-resources closes the zip stream and then the file stream, even when a component
        // fails partway through.
        try (FileOutputStream fos = new FileOutputStream(exportDir + fileName);
                ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Write each component of the configuration.
            systemadmExportManager.exportData(zos);
            // Managers are called in sequence, so the order of their entries in the archive
            // follows this order of calls.
            cfmExportManager.exportData(zos);
            surfaceEditorExportManager.exportData(zos);
            userManagementExportManager.exportData(zos);
            surfaceExplorerExportManager.exportData(zos);
            appointmentExportManager.exportData(zos);
            customerExportManager.exportData(zos);
            widgetExportManager.exportData(zos);
            cmsExportManager.exportData(zos);

            // The folder copies go into the same zip after all component data.
            exportMediaFiles(zos);
            exportLanguageFiles(zos);

            exportStatTransformations(zos);


            // Flush the export file.
            zos.flush();
            // finish writes the zip central directory; without it the archive would only be
            // completed by the close at the end of the try.
            zos.finish();

        } catch (IOException e) {
            // I/O failures are reported with the file name under E1062; any other exception is
            // logged and reported under E1001 with only its message.
            throw new QException(QExceptionCode.E1062, new String[]{fileName, e.getMessage()});
        } catch (Exception e) {
            log.error("Failed to export configuration.", e);
            throw new QException(QExceptionCode.E1001, new String[]{e.getMessage()});
        }

        // Returns the bare file name, not the full path; the file itself lies in getExportFolder.
        return fileName;
    }

    /**
     * Method that will remove old exported file from file system
     * @param fullFilePath
     */
    @Override
    public void deleteOldExportFile(String fullFilePath) {
        // A missing file is only logged at debug level, and a failed delete is only logged, so
        // this method never throws on either case.
        if (fileExists(fullFilePath)) {
            boolean deleted = deleteFile(fullFilePath);
            if (!deleted) {
                log.error("Could not delete export file: " + fullFilePath);
            }
        } else {
            log.debug("File doesn't exists, skipping delete: " + fullFilePath);
        }
    }

    private boolean fileExists(String fullPathName) {
        File file = new File(fullPathName);
        return file.exists();
    }

    private boolean deleteFile(String fullPathName) {
        File file = new File(fullPathName);
        return file.delete();
    }

    /**
     * Export media files folder.
     * @param zos
     * @throws com.raltarel.qp.exception.QException
     */
    private void exportMediaFiles(ZipOutputStream zos) throws QException {
        // Copies QP_HOME plus "/media" into the zip under "media".
        exportCompleteDirectory(zos, DEFAULT_MEDIA_FOLDER, "media");
    }

    private void exportLanguageFiles(ZipOutputStream zos) throws QException {
        exportCompleteDirectory(zos, DEFAULT_LANG_FOLDER, "lang");
    }

    private void exportStatTransformations(ZipOutputStream zos) throws QException {
        exportCompleteDirectory(zos, DEFAULT_STAT_TRANSFORMATION_FOLDER, "stat-jobs");
    }

    private void exportCompleteDirectory(ZipOutputStream zos, String subFolder, String folderName) throws QException {
        // The folder is QP_HOME with subFolder appended as given, so QP_HOME "/opt/qp" and
        // "/media" give "/opt/qp/media".
        String rootInstallFolder = System.getProperty(QP_HOME_ENV);
        File templateDirectory = new File(rootInstallFolder + subFolder);
        try {
            // Every file listed in the folder is zipped under the given folderName.
            FileUtil.zipDir(templateDirectory.listFiles(), folderName, zos);
        } catch (IOException e) {
            // An I/O failure while zipping becomes an E1001 QException carrying only the message.
            throw new QException(QExceptionCode.E1001, new String[]{e.getMessage()});
        }
    }

    /**
     * Generate an export file name from the server time.
     * @return export file name.
     */
    protected String getExportFileName() throws QException {
        String timeStr = timeUtilV2.getServerTimeAsString();
        // Colons are replaced so the time can be used in a file name.
        timeStr = timeStr.replace(':', '-');
        // Everything from the last dot on is dropped, so a time ending in "10:15:30.250" gives a
        // name ending in "10-15-30.zip". A string with no dot makes substring throw
        // StringIndexOutOfBoundsException.
        int pos = timeStr.lastIndexOf(".");
        String shortTimeStr = timeStr.substring(0, pos);
        return "export-" + shortTimeStr + ".zip";
    }

    /**
     * Create and return temp directory path for export.
     * @return export directory path.
     */
    @Override
    public String createExportDir() {
        String tempDir = getTempPath();
         // The temp folder is created first; the export folder inside it is created next, and its
         // path is returned with a trailing separator.
         createIfNotExists(tempDir);

        return createIfNotExists(getExportFolder());
    }

    /**
     * Import a zip entry by writing its content to the import directory.
     * @param importDir import directory.
     * @param name zip entry name.
     * @param json zip entry content.
     */
    @Override
    public void importZipEntry(String importDir, String name, String json) throws QException {

        BufferedWriter out = null;
        // importDir comes from createImportDir and ends with a separator, so the entry name is
        // appended directly.
        String filePath = importDir + name;
        try {

            // Both paths are made canonical, which resolves "..", "." and symbolic links, so an
            // entry such as "../x.json" is compared against where it really points.
            File baseDir = new File(importDir).getCanonicalFile();
            File targetFile = new File(filePath).getCanonicalFile();
            // Path.startsWith compares whole name elements, so a sibling such as "import2" does
            // not pass as being inside "import".
            if (!targetFile.toPath().startsWith(baseDir.toPath())) {
                // This QException is not an IOException, so it passes straight to the caller. The
                // finally block still runs with out left null.
                throw new QException(QExceptionCode.E1062, new String[]{filePath, "Entry is outside of the import directory"});
            }
            // Subfolders named in the entry are created before the file is opened.
            createParentDirIfNotExists(filePath);
            // FileWriter uses the platform default charset, and it replaces any existing file.
            FileWriter fstream = new FileWriter(targetFile);
            out = new BufferedWriter(fstream);
            out.write(json);
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1062, new String[]{filePath, e.getMessage()});
        } finally {
            if (out != null) { // The writer is not set if creating the file failed
                try {
                    out.close();
                } catch (IOException e) {
                    // Unnecessary exception will be discarded.
                }
            }
        }
    }

    private void createParentDirIfNotExists(String filePath) {
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        if (parentDir != null) {
            // mkdirs also returns false when the folders already exist, so only real creation is
            // logged. A folder that could not be created shows up as an IOException when the file
            // is opened.
            boolean createdDirs = parentDir.mkdirs();
            if (createdDirs) {
                log.debug("Created directory '" + parentDir.getAbsolutePath() + "' during import.");
            }
        }
    }

    /**
     *
     * @param fileName import filename.
     * @return import directory.
     */
    @Override
    public String createImportDir(String fileName) throws QException{

        // Yields temp/import/<zip name without ".zip">/, so "export-10-15-30.zip" gives
        // ".../temp/import/export-10-15-30/". A name without ".zip" makes substring throw
        // StringIndexOutOfBoundsException.
        String tempDir = getTempPath();
        createIfNotExists(tempDir);
        // tempDir ends with a separator, so "import" becomes a child folder.
        String importDir = createIfNotExists(tempDir + "import");
        String shortFileName = fileName.substring(0, fileName.lastIndexOf(".zip"));
        return createIfNotExists(importDir + shortFileName);
    }

    /**
     * Import unit template files from zip entry.
     * @param zipEntryName zip entry name.
     * @param zis zip entry.
     */
    @Override
    public void importUnitTemplateFile(String zipEntryName, ZipInputStream zis) throws QException {
        ByteArrayOutputStream baos = null;
        // The whole entry is held in memory before it is saved.
        try {
            // Read zip entry into byte array output stream.
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int numBytes;
            while ((numBytes = zis.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, numBytes);
            }
            // Closing the entry leaves the caller's stream ready for its next getNextEntry.
            zis.closeEntry();

            // For "unittemplate-files/a/b.png", the name is "b.png" and the path is
            // "unittemplate-files/a/". Stripping the prefix gives "/a/", which is then appended to
            // the content path.
            String fileName = FilenameUtils.getName(zipEntryName);
            String subFolder = FilenameUtils.getPath(zipEntryName);
            // Remove 'unittemplate-files' from sub folder
            subFolder = subFolder.substring("unittemplate-files".length());
            String unitContentPath = this.getUnitTemplateContentPath();
            subFolder = unitContentPath + subFolder;

            fileService.saveOrReplaceFile(fileName, subFolder, baos.toByteArray());
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1062, new String[]{zipEntryName, e.getMessage()});
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    // Unnecessary exception will be discarded.
                }
            }
        }
    }

    private String getUnitTemplateContentPath() {
        // The parameter is read from the default agent profile, and both import and delete build
        // their paths from it.
        return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.unitTemplatesContentPath");
    }

    /**
     * Returns the root folder of unit template files.
     * @return
     */
    private File getUnitTemplateFilesFolder() throws QException {
        // The folder is QP_HOME/media/<content path>, joined with the platform separator.
        String mediaPath = System.getProperty(QP_HOME_ENV) + File.separator + "media";
        String unitTemplateFilesRootPath = mediaPath + File.separator + getUnitTemplateContentPath();

        File rootDir = new File(unitTemplateFilesRootPath);

        if (!rootDir.exists()) {
            // The result of mkdirs is not checked; the File is returned either way.
            rootDir.mkdirs();
        }
        return rootDir;
    }

    @Override
    public void deleteUnitTemplateFiles() throws QException {
        File rootDir = getUnitTemplateFilesFolder();
        FileUtil.deleteAll(rootDir, true);
    }

    /**
     * Import system configuration. Imports all data realted to the system.
     *
     * @param importDir import directory.
     * @param importLogger import logger.
     * @throws com.raltarel.qp.exception.QException if it was unable to import the
     * configuration.
     */
    @Override
    public void importData(
            String importDir,
            ExportImportLogger importLogger,
            Boolean skipDeleteAgentProfilesUTTWidgets) throws QException {

        // Filled by the user management delete step and read back by its import step, to carry
        // settings across the wipe.
        ConfigurationToRemember configurationToRememberAfterImport = new ConfigurationToRemember();

        // All old data is deleted before any import starts.
        userManagementExportManager.deleteOldData(importLogger, configurationToRememberAfterImport);
        surfaceExplorerExportManager.deleteOldData(importLogger);
        appointmentExportManager.deleteOldData(importLogger);
        cfmExportManager.deleteOldServiceData(importLogger);
        surfaceEditorExportManager.deleteOldData(importLogger);
        // The flag also goes to the delete steps. When it is true, agent profiles and widgets are
        // not imported below. It is unboxed at the first if, so a null flag fails there at the
        // latest.
        cfmExportManager.deleteOldData(importLogger, skipDeleteAgentProfilesUTTWidgets);
        systemadmExportManager.deleteOldData(importLogger, skipDeleteAgentProfilesUTTWidgets);
        customerExportManager.deleteOldData(importLogger);
        statDataExportManager.deleteOldData(importLogger);
        faultJpaExportManager.deleteOldData(importLogger);
        //Order of import must take care of dependencies between components.
        surfaceEditorExportManager.importData(importDir, importLogger);
        if (!skipDeleteAgentProfilesUTTWidgets) {
            cfmExportManager.importAgentProfiles(importDir, importLogger);
        }

        systemadmExportManager.importData(importDir, importLogger, skipDeleteAgentProfilesUTTWidgets);

        cfmExportManager.importData(importDir, importLogger);
        surfaceEditorExportManager.importDataCfmDependent(importDir, importLogger);
        cfmExportManager.importUnitParameters(importDir, importLogger);
        surfaceExplorerExportManager.importData(importDir, importLogger);
        userManagementExportManager.importData(importDir, importLogger, configurationToRememberAfterImport);
        // The returned mapper links exported customer ids to imported ones; appointments need it
        // to resolve their customers.
        ExportIdMapper<Long> customerIdMapper = customerExportManager.importData(importDir, importLogger);
        appointmentExportManager.importData(importDir, importLogger, customerIdMapper);
        if (!skipDeleteAgentProfilesUTTWidgets) {
            widgetExportManager.importData(importDir, importLogger);
        }
        cmsExportManager.importData(importDir, importLogger);

        // Stat events and appointment stat messages are produced only after all data is in place.
        cfmExportManager.sendStatEvents(importLogger);
        appointmentExportManager.createStatMessagesForAppointments(importLogger);
        // Removing all files from import directory.
        File importDirToDelete = new File(importDir);
        // Only files are removed; importDir and its subfolders stay in place.
        deleteFilesInFolder(importDirToDelete);
        // Timestamps are cleared after every import step has succeeded; an exception earlier
        // leaves them in place.
        configurationTimestampManager.deleteAllTimeStamps();

    }

    /**
     * Recurses into subfolders. Results of delete are ignored, so files that cannot be removed
     * stay silently.
     */
    protected void deleteFilesInFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) { // null if not a directory or on I/O error
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFilesInFolder(f);
                } else {
                    f.delete();
                }
            }
        }
    }

    /**
     * If the directory name does not exist, create the directory.
     *
     * @param directory directory to check.
     */
    public String createIfNotExists(String directory) {
        File newDir = new File(directory);
        // If a plain file already has this name, mkdirs fails and the path is still returned.
        if (!newDir.exists() || !newDir.isDirectory()) {
            newDir.mkdirs();
        }

        // File.getPath drops a trailing separator, so "/opt/qp/temp/" and "/opt/qp/temp" both
        // return "/opt/qp/temp/".
        return newDir.getPath() + getFileSeparator();
    }

    /**
     * Return the path for temp files.
     *
     * @return path to temp files.
     */
    protected String getTempPath() {
        Properties p = System.getProperties();
        String userDirPath = p.getProperty(QP_HOME_ENV);
        // QP_HOME is joined to "temp" with no separator, so QP_HOME "/opt/qp/" gives
        // "/opt/qp/temp/".
        return userDirPath + "temp" + getFileSeparator();
    }

    /**
     * Get the file separator.
     *
     * @return
     */
    protected String getFileSeparator() {
        Properties p = System.getProperties();
        // Read from the standard JVM system property on every call.
        return p.getProperty("file.separator");
    }

    /**
     * Import widget from zip entry.
     * @param zipEntryName zip entry name.
     * @param zis zip entry.
     */
    @Override
    public void importWidget(String zipEntryName, ZipInputStream zis) throws QException {
        // Pure delegation; reading the entry is left to the widget manager.
        widgetExportManager.importWidget(zipEntryName, zis);
    }

    @Override
    public void deleteWidgets() throws QException {
        try {
            // The failure is logged at debug level and rethrown unchanged to the caller.
            widgetExportManager.deleteWidgets();
        } catch (QException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to delete widgets (widgets probably in use by surface)");
            }
            throw e;
        }
    }

    @Override
    public String getValidImportVersion() throws QException {
        // The accepted import version comes from the system admin manager.
        return systemadmExportManager.getValidOrchestraImportVersion();
    }

    @Override
    public void removeContentResources(ExportImportLogger importLogger) throws QException {
        // Deletes only CMS content; no other component data is touched.
        cmsExportManager.deleteOldData(importLogger);
    }

    @Override
    public String getExportFolder() {
         // Has no trailing separator; createExportDir adds one through createIfNotExists.
         return(getTempPath() + "export");
    }
}
