/*
 * Copies every mark into export records and writes them as the "marks" zip entry, and on import
 * reads that entry back and creates one mark per record. Each record refers to its mark type by
 * the id it had when exported, so importMarks needs the MarkTypeIdMapping returned by
 * MarkTypeExportManagerBean.importMarkTypes, which means mark types must be imported first. Import
 * and deleteOldData each run in a new transaction and report to the given logger instead of
 * throwing.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.MarkJpaExport;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class MarkExportManagerBean {
	public static final String MARKS = "marks";
	public static final String MARK_LOG_IDENTIFIER = "Marks";

	@EJB
	private MarkTypeDao markTypeDao;

	public void setMarkTypeDao(MarkTypeDao markTypeDao) {
		this.markTypeDao = markTypeDao;
	}

	public void exportMarks(ZipOutputStream zipOutStream) throws IOException, QException {
		// Get domain data
		List<MarkJpa> markList = markTypeDao.getAllMarks();

		// Copy to export/import POJOs
		List<MarkJpaExport> markExportList = new ArrayList<MarkJpaExport>();
		for (MarkJpa mark : markList) {
			markExportList.add(new MarkJpaExport(mark));
		}

		// Add to zip output stream
		ExportUtil.addZipEntryObject(zipOutStream, MARKS, markExportList);
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void importMarks(String importDir, MarkTypeExportManagerBean.MarkTypeIdMapping markTypeIdMapping,
			ExportImportLogger importLogger) {
		// Loop through list and try to insert one by one
		String component = null;
		// Any failure, including one while reading the entry, ends the loop and is logged with the
		// name of the mark being processed (null if no record was reached). The success count is
		// then never logged.
		try {
			// Create domain object for import
			MarkJpaExport[] markExportList = ExportUtil.getImportFromZipFile(importDir, MARKS, MarkJpaExport[].class);
			// When the reader returns null, nothing is created and neither success nor failure is
			// logged.
			if (markExportList != null) {
				int count = 0;
				for (MarkJpaExport markExport : markExportList) {
					component = markExport.getName();
					MarkJpa mark = makeJpaObject(markExport, markTypeIdMapping);
					markTypeDao.create(mark);
					count++;
				}
				importLogger.logSuccess(MARK_LOG_IDENTIFIER, count);
			}
		} catch (Exception e) {
			importLogger.logFailure(MARK_LOG_IDENTIFIER, component, e);
		}
	}

	public MarkJpa makeJpaObject(MarkJpaExport export, MarkTypeExportManagerBean.MarkTypeIdMapping markTypeIdMapping)
			throws QException {
		MarkJpa mark = new MarkJpa();
		mark.setCode(export.getCode());
		mark.setName(export.getName());

		// The exported mark type id is translated through the mapping, so an old id 7 that was
		// created as 42 loads mark type 42. An id missing from the mapping passes null to
		// findById.
		MarkTypeJpa markType = (MarkTypeJpa) markTypeDao.findById(markTypeIdMapping.getNewId(export.getMarkTypeId()));
		mark.setMarkType(markType);
		return mark;
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			markTypeDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure(MARK_LOG_IDENTIFIER, e);
		}
	}
}
