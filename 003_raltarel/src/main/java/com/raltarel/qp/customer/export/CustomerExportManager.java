package com.raltarel.qp.customer.export;

import com.raltarel.qp.core.export.ExportIdMapper;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * Service interface to handle import and export operations.
 * 
 */
public interface CustomerExportManager {

    /**
     * Writes the customer entry into the open zip stream.
     */
    public void exportData(ZipOutputStream zipOutStream) throws QException, IOException;

    /**
     * Import data from the export stored in importDir
     * 
     * @param importDir : directory to load file with imported data
     * @param importLogger : logger receiving the outcome of the import
     * @return the id map with mapped id values between old and new exported objects
     */
    public ExportIdMapper<Long> importData(String importDir, ExportImportLogger importLogger);
    
    /**
     * Clears existing customer data before an import; failures are reported through importLogger.
     */
    void deleteOldData(ExportImportLogger importLogger) throws QException;
}
