/*
 * Stateless EJB facade that implements the appointment export interface by passing each call, with
 * its arguments unchanged, to the injected JPA export bean. It holds no state of its own, so the
 * transaction settings and failure logging come from that bean.
 */
package com.raltarel.qp.appointment.export;

import com.raltarel.qp.core.export.ExportIdMapper;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class AppointmentExportManagerBean implements AppointmentExportManager {

    /**
     * Container-injected delegate that does the work for all four methods.
     */
    @EJB
    AppointmentJpaExportManagerBean appointmentJpaExportManagerBean;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raltarel.qp.appointment.export.AppointmentExportManager#exportData(
     * java.util.zip.ZipOutputStream)
     */
    @Override
    public void exportData(ZipOutputStream zipOutStream) throws QException, IOException {
        appointmentJpaExportManagerBean.exportData(zipOutStream);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raltarel.qp.appointment.export.AppointmentExportManager#importData(
     * java.lang.String, com.raltarel.qp.core.export.ExportImportLogger,
     * com.raltarel.qp.core.export.ExportIdMapper)
     */
    @Override
    public void importData(String importDir, ExportImportLogger importLogger, ExportIdMapper<Long> customerIdMapper) {
        // The mapper is passed through as the customer id mapper, which rewrites the customer ids
        // of the imported appointments.
        appointmentJpaExportManagerBean.importData(importDir, importLogger, customerIdMapper);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raltarel.qp.appointment.export.AppointmentExportManager#deleteOldData
     * (com.raltarel.qp.core.export.ExportImportLogger)
     */
    @Override
    public void deleteOldData(ExportImportLogger importLogger) throws QException {
        appointmentJpaExportManagerBean.deleteOldData(importLogger);
    }

    @Override
    public void createStatMessagesForAppointments(ExportImportLogger importLogger) {
        // The delegate reads the appointments stored at call time, so only appointments already
        // created, for example by importData, get messages.
        appointmentJpaExportManagerBean.createStatMessagesForAppointments(importLogger);

    }

}
