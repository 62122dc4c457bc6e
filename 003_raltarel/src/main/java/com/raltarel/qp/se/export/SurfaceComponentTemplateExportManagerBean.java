/*
 * Exports and imports surface component templates. Export converts every template from the DAO
 * into a SurfaceComponentTemplateExport and writes the list as one zip entry; import reads that
 * entry, rebuilds each template including its exported id and passes it to the DAO's update.
 * deleteOldData clears all templates, and each import or delete runs in its own transaction and
 * reports errors to the logger instead of throwing.
 */
package com.raltarel.qp.se.export;

import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplateDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.se.export.domain.SurfaceComponentTemplateExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class SurfaceComponentTemplateExportManagerBean {
	
	@EJB
	SurfaceComponentTemplateDao surfaceComponentTemplateDao;

	private static final String LOG_IDENTIFIER = "Surface Component Templates";
	/**
	 * Zip entry name shared by export and import.
	 */
	private static final String EXPORT_FILENAME = "surfaceComponentTemplates";
	
	/**
	 * Exports all SurfaceComponentTemplate to file surfaceComponentTemplates
	 * @param zipOutStream
	 * @throws IOException
	 * @throws QException
	 */
	public void exportSurfaceComponentTemplates(ZipOutputStream zipOutStream) throws IOException, QException{
		List<SurfaceComponentTemplateExport> surfaceComponentTemplatesExportList = new ArrayList<SurfaceComponentTemplateExport>();
		// getAll supplies every template, so the export has no filter.
		for(SurfaceComponentTemplate surfaceComponentTemplateItem : surfaceComponentTemplateDao.getAll()){
			surfaceComponentTemplatesExportList.add(new SurfaceComponentTemplateExport(surfaceComponentTemplateItem));
		}
		ExportUtil.addZipEntryObject(zipOutStream,EXPORT_FILENAME,surfaceComponentTemplatesExportList);
	}

	/**
	 * REQUIRES_NEW keeps this import in its own transaction; exceptions are caught below and
	 * logged, so the caller proceeds to its next step.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importSurfaceComponentTemplates(String importDir, ExportImportLogger importLogger) {
        try {
            SurfaceComponentTemplateExport[] surfaceComponentTemplateExportList = ExportUtil.getImportFromZipFile(importDir, EXPORT_FILENAME, SurfaceComponentTemplateExport[].class);
            // A null result means there is no entry to import, and nothing is logged.
            if (surfaceComponentTemplateExportList != null) {
                int count = 0;
                for (SurfaceComponentTemplateExport surfaceComponentTemplateExportItem : surfaceComponentTemplateExportList) {
                    SurfaceComponentTemplate surfaceComponentTemplate = makeJpaObject(surfaceComponentTemplateExportItem);
                    surfaceComponentTemplateDao.update(surfaceComponentTemplate);
                    count++;
                }
                // Logged only after every record was updated; a failure part-way jumps to the
                // catch instead.
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // Removes every template, not only ones brought in by an earlier import.
            surfaceComponentTemplateDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

	protected SurfaceComponentTemplate makeJpaObject(SurfaceComponentTemplateExport export) throws QException {
		SurfaceComponentTemplate surfaceComponentTemplate = new SurfaceComponentTemplate();
		// Unlike the surface managers, the exported id is copied, so the entity passed to update
		// carries the same id it had at export.
		surfaceComponentTemplate.setId(export.getId());
		surfaceComponentTemplate.setHtmlContent(export.getHtmlContent());
		// Properties are assigned exactly as the export record returns them, with no conversion.
		surfaceComponentTemplate.setSurfaceComponentProperties(export.getSurfaceComponentProperties());
		surfaceComponentTemplate.setMultipleInstancesPerApp(export.getMultipleInstancesPerApp());
		surfaceComponentTemplate.setMultipleInstancesPerPage(export.getMultipleInstancesPerPage());
		surfaceComponentTemplate.setType(export.getType());
		return surfaceComponentTemplate;
	}
}
