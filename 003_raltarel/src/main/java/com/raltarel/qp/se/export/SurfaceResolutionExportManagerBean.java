/*
 * Exports surface resolutions and merges them back on import. Export writes the DAO's JPA entities
 * directly as one zip entry, with no export wrapper type. Import reads them back as
 * SurfaceResolutionJpa, creates only width/height pairs not already stored and counts just those;
 * deleteOldData clears the table. Import and delete each run in their own transaction and log
 * errors instead of throwing.
 */
package com.raltarel.qp.se.export;

import com.raltarel.qp.core.domain.se.SurfaceResolutionDao;
import com.raltarel.qp.core.domain.se.SurfaceResolutionJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class SurfaceResolutionExportManagerBean {

    private static final String FILE_NAME = "surfaceResolutions";
    private static final String LOG_IDENTIFIER = "Surface Resolutions";
    @EJB
    private SurfaceResolutionDao surfaceResolutionDao;

    public void exportSurfaceResolutions(ZipOutputStream zipOutStream) throws IOException, QException {
        // The list from getAll is serialized as-is, so the entities themselves are the exported
        // records.
        List<SurfaceResolutionJpa> surfaceResolutions = surfaceResolutionDao.getAll();
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, surfaceResolutions);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importSurfaceResolutions(String importDir, ExportImportLogger importLogger) {
        try {
            SurfaceResolutionJpa[] surfaceResolutionExportList = ExportUtil.getImportFromZipFile(importDir, SurfaceResolutionExportManagerBean.FILE_NAME, SurfaceResolutionJpa[].class);
            if (surfaceResolutionExportList != null) {
                int count = 0;
                for (SurfaceResolutionJpa surfaceResolutionExport : surfaceResolutionExportList) {
                    // Width and height together act as the key; matching uses only these two
                    // values.
                    SurfaceResolutionJpa existingResolution = surfaceResolutionDao.findResolutionByWidthAndHeight(surfaceResolutionExport.getScreenWidth(), surfaceResolutionExport.getScreenHeight());
                    // With entries 1920x1080 and 1280x720 and 1920x1080 already stored, one row is
                    // created and a count of 1 is logged.
                    if (existingResolution == null) {
                        // A fresh entity holding only the two dimensions is created, so no id or
                        // other field from the file carries over.
                        SurfaceResolutionJpa surfaceResolution = makeJpaObject(surfaceResolutionExport);
                        surfaceResolutionDao.create(surfaceResolution);
                        count++;
                    }
                }
                // Logged only when all entries were processed; an exception jumps to the catch
                // instead.
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    protected SurfaceResolutionJpa makeJpaObject(SurfaceResolutionJpa export) throws QException {
        SurfaceResolutionJpa surfaceResolution = new SurfaceResolutionJpa();
        surfaceResolution.setScreenHeight(export.getScreenHeight());
        surfaceResolution.setScreenWidth(export.getScreenWidth());
        return surfaceResolution;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // Removes every resolution; the editor manager calls this after deleting the surfaces
            // that reference them.
            surfaceResolutionDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

}
