/*
 * Local EJB contract for exporting data, preparing export and import directories, importing zip
 * entries and data into the system, and deleting and importing unit template files and widgets.
 * Import progress is reported through an ExportImportLogger passed in by the caller.
 */
package com.raltarel.qp.core.export;

import com.raltarel.qp.exception.QException;

import java.util.zip.ZipInputStream;

import javax.ejb.Local;

@Local
public interface ExportManager {

    String exportData() throws QException;

    void deleteOldExportFile(String filePath);

    String createExportDir() throws QException;

    void importZipEntry(String importDir, String fileName, String data) throws QException;

    /**
     * skipDeleteAgentProfilesUTTWidgets is a Boolean object, but it is unboxed, so it must not be
     * null.
     */
    void importData(String importPath, ExportImportLogger importLogger, Boolean skipDeleteAgentProfilesUTTWidgets) throws QException;

    String createImportDir(String fileName) throws QException;

    void importUnitTemplateFile(String fileName, ZipInputStream zipInputStream) throws QException;

    void deleteUnitTemplateFiles() throws QException;

    void deleteWidgets() throws QException;

    void importWidget(String fileName, ZipInputStream zipInputStream) throws QException;

    String getValidImportVersion() throws QException;

    void removeContentResources(ExportImportLogger exportImportLogger) throws QException;

    String getExportFolder();
}
