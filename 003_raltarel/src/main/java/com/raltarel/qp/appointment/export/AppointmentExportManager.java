/*
 * Declares the four appointment export and import operations: writing every appointment into a zip
 * stream, reading appointments back from an import directory, deleting the stored ones, and
 * sending stat messages for the stored appointments.
 */
package com.raltarel.qp.appointment.export;

import com.raltarel.qp.core.export.ExportIdMapper;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public interface AppointmentExportManager {
    public void exportData(ZipOutputStream zipOutStream) throws QException, IOException;

    public void importData(String importDir, ExportImportLogger importLogger, ExportIdMapper<Long> idMapper);

    public void deleteOldData(ExportImportLogger importLogger) throws QException;

    public void createStatMessagesForAppointments(ExportImportLogger importLogger);
}
