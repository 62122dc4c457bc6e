/*
 * Contract for writing user-management data into a zip stream, importing it from a directory and
 * deleting existing data beforehand, with a ConfigurationToRemember carrying values from the
 * delete step to the import step.
 */
package com.raltarel.qp.usermgmt.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exportimport.ConfigurationToRemember;

import java.util.zip.ZipOutputStream;

public interface UserManagementExportManager {
	void exportData(ZipOutputStream zipOutStream) throws QException;

	void importData(String importDir, ExportImportLogger importLogger,
			ConfigurationToRemember configurationToRememberAfterImport);

	void deleteOldData(ExportImportLogger importLogger, ConfigurationToRemember configurationToRememberAfterImport)
			throws QException;
}
