/*
 * Contract for the system administration export facade: write all its data into one zip stream,
 * read it back from an import directory, clear old data before an import, and report the Orchestra
 * version an import must match.
 */
package com.raltarel.qp.sysadm.config.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.util.zip.ZipOutputStream;

public interface SystemadmExportManager {

    public abstract void exportData(ZipOutputStream zipOutStream) throws QException;

    public abstract void importData(String importDir, ExportImportLogger importLogger, Boolean skipDeleteAgentProfilesUTTWidgets);

    public abstract void deleteOldData(ExportImportLogger importLogger, Boolean skipDeleteAgentProfilesUTTWidgets)
            throws QException;

    public abstract String getValidOrchestraImportVersion() throws QException;

}
