/*
 * Coordinates the per-type surface export managers behind the SurfaceEditorExportManager
 * interface. Export calls each manager in a fixed order on the same zip stream and turns an
 * IOException into a QException; import and delete call them in orders that respect references
 * between rows. Each delegate catches and logs its own import or delete errors, so one failing
 * step does not stop the next.
 */
package com.raltarel.qp.se.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class SurfaceEditorExportManagerBean implements SurfaceEditorExportManager {

    @EJB
    private SurfaceTypeExportManagerBean surfaceTypeExportManager;
    @EJB
    private SurfaceTicketExportManagerBean surfaceTicketExportManager;
    @EJB
    private SurfaceApplicationExportManagerBean surfaceApplicationExportManager;
    @EJB
    private SurfaceComponentTemplateExportManagerBean surfaceComponentTemplateExportManager;
    @EJB
    private SurfaceResolutionExportManagerBean surfaceResolutionExportManagerBean;


    @Override
    public void exportData(ZipOutputStream zipOutStream) throws QException {
        try {
            // All five writers share one stream; an IOException from any of them skips the
            // remaining ones.
            surfaceResolutionExportManagerBean.exportSurfaceResolutions(zipOutStream);
            surfaceTypeExportManager.exportSurfaceTypes(zipOutStream);
            surfaceApplicationExportManager.exportSurfaceApplications(zipOutStream);
            surfaceTicketExportManager.exportSurfaceTickets(zipOutStream);
            surfaceComponentTemplateExportManager.exportSurfaceComponentTemplates(zipOutStream);
        } catch (IOException e) {
            // Wrapped as code E1001, carrying the IOException message.
            throw new QException(QExceptionCode.E1001, new String[]{e.getMessage()});
        }
    }

    @Override
    public void importData(String importDir, ExportImportLogger importLogger) {
        // Resolutions come first because ticket import looks up each ticket's resolution and fails
        // without it; types also precede tickets, which look up their type by allowed device.
        surfaceResolutionExportManagerBean.importSurfaceResolutions(importDir, importLogger);
        surfaceComponentTemplateExportManager.importSurfaceComponentTemplates(importDir, importLogger);
        surfaceTypeExportManager.importSurfaceTypes(importDir, importLogger);
        surfaceTicketExportManager.importSurfaceTickets(importDir, importLogger);
    }

    @Override
    public void importDataCfmDependent(String importDir, ExportImportLogger importLogger) {
        // Applications are imported in their own step because they also look up branch profiles by
        // name, which must already exist.
        surfaceApplicationExportManager.importSurfaceApplications(importDir, importLogger);
    }

    @Override
    public void deleteOldData(ExportImportLogger importLogger) {
        // Surfaces, which reference types and resolutions, are deleted before those rows are.
        surfaceApplicationExportManager.deleteOldData(importLogger);
        surfaceTicketExportManager.deleteOldData(importLogger);
        surfaceTypeExportManager.deleteOldData(importLogger);
        surfaceComponentTemplateExportManager.deleteOldData(importLogger);
        surfaceResolutionExportManagerBean.deleteOldData(importLogger);
    }
}
