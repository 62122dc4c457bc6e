/*
 * Declares the CMS steps of export and import: deleting existing data, writing entries into a zip
 * stream, and reading them back from an import directory.
 */
package com.raltarel.qp.cms.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public interface CmsExportManager {

    public abstract void deleteOldData(ExportImportLogger importLogger) throws QException;

    public abstract void exportData(ZipOutputStream zipOutStream) throws QException, IOException;

    public abstract void importData(String importDir, ExportImportLogger importLogger);

}
