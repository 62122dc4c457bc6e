package com.raltarel.qp.surfaceexplorer.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.util.zip.ZipOutputStream;

/**
 * Moves Surface Explorer data through export archives. deleteOldData clears existing data, and
 * importData then adds the archive contents, reporting problems through the logger.
 */
public interface SurfaceExplorerExportManager {

    /**
     * Export all surface Explorer data to zipOutStream.
     * 
     * @param zipOutStream
     *            The ZIP stream to write data to.
     * @throws QException
     */
    void exportData(ZipOutputStream zipOutStream) throws QException;

    /**
     *
     * Import all Surface Explorer data from files into the current database.
     * 
     * Imported data should be in addition to already existing data and must not override already existing data.
     * 
     * @param importDir
     *            The directory to import files from.
     * @param importLogger
     *            Logger used to report progress.
     */
    void importData(String importDir, ExportImportLogger importLogger);

    /**
     * Delete all old data.
     * 
     * @throws QException
     */
    void deleteOldData(ExportImportLogger importLogger) throws QException;

}
