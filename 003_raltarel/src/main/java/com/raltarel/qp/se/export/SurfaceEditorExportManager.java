package com.raltarel.qp.se.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.util.zip.ZipOutputStream;

/**
 * Entry point for exporting, importing and deleting all surface editor data.
 */
public interface SurfaceEditorExportManager {

    /**
     * Exports all surface related data into the provided export-zipOutputStream
     *
     * @throws QException
     */
    void exportData(ZipOutputStream zipOutStream) throws QException;

    void importData(String importDir, ExportImportLogger importLogger);

    /**
     * Kept apart from importData so it can run at another point of the import.
     */
    void importDataCfmDependent(String importDir, ExportImportLogger importLogger);

    /**
     * Deletes all previously imported surface editor data
     *
     * @param importLogger
     * @throws QException
     */
    void deleteOldData(ExportImportLogger importLogger) throws QException;
}
