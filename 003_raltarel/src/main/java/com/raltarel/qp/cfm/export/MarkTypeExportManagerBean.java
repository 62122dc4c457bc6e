/*
 * Exports all mark types as the "markTypes" zip entry and imports them back, creating one new mark
 * type per record. During import it pairs each record's id from the file with the id assigned on
 * creation. It returns that mapping so the mark import can point marks at the new rows. Import and
 * deleteOldData each run in a new transaction and log outcomes under "Mark Types" instead of
 * throwing.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.MarkTypeJpaExport;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class MarkTypeExportManagerBean {
	public static final String MARK_TYPES = "markTypes";

	@EJB
	private MarkTypeDao markTypeDao;


	public void exportMarkTypes(ZipOutputStream zipOutStream) throws IOException, QException {
		// Get domain data
		List<MarkTypeJpa> markTypeList = markTypeDao.getAll();

		// Copy to export/import POJOs
		List<MarkTypeJpaExport> markTypeExportList = new ArrayList<MarkTypeJpaExport>();
		for (MarkTypeJpa markType : markTypeList) {
			markTypeExportList.add(new MarkTypeJpaExport(markType));
		}

		// Add to zip output stream
		ExportUtil.addZipEntryObject(zipOutStream, MARK_TYPES, markTypeExportList);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public MarkTypeIdMapping importMarkTypes(String importDir, ExportImportLogger importLogger) {
		String component = null;
		// Created before the try so the mapping is still returned after a failure, holding only
		// the records created up to that point. It is empty when the entry is null or the first
		// record fails.
		MarkTypeIdMapping keyMapping = new MarkTypeIdMapping();
		try {
			int count = 0;
			// Create domain object for import
			MarkTypeJpaExport[] markTypeExportList = ExportUtil.getImportFromZipFile(importDir, MARK_TYPES,
					MarkTypeJpaExport[].class);
			if (markTypeExportList != null) {
				for (MarkTypeJpaExport markTypeExport : markTypeExportList) {
					component = markTypeExport.getName();
					MarkTypeJpa markType = makeJpaObject(markTypeExport);
					MarkTypeJpa createdMarkType = markTypeDao.create(markType);
					// The id returned by create becomes the new id, so a record exported with id 3
					// and created as 17 maps 3 to 17.
					keyMapping.addIdMapping(markTypeExport.getId(), createdMarkType.getId());
					count++;
				}
				importLogger.logSuccess("Mark Types", count);
			}
		} catch (Exception e) {
			importLogger.logFailure("Mark Types", component, e);
		}
		return keyMapping;
	}

	/**
	 * The exported id is not copied; it serves only as the key in the id mapping.
	 */
	MarkTypeJpa makeJpaObject(MarkTypeJpaExport export) {
		MarkTypeJpa markType = new MarkTypeJpa();
		markType.setDescription(export.getDescription());
		markType.setName(export.getName());
		markType.setUseCode(export.getUseCode());
		markType.setVisible(export.getVisible());
		markType.setType(export.getType());
		return markType;
	}

	/**
	 * Handles mapping of old ids (from export file) to new (set when created on
	 * import). Needed to set as reference in ..Marks export file.
	 */
	static class MarkTypeIdMapping {

		private Map<Integer, Integer> mapping = new HashMap<Integer, Integer>();

		/**
		 * A repeated old id overwrites the earlier entry, so the last record with that id wins.
		 */
		void addIdMapping(Integer oldId, Integer newId) {
			mapping.put(oldId, newId);
		}

		/**
		 * Returns null for an id that was never added.
		 */
		Integer getNewId(Integer oldId) {
			return mapping.get(oldId);
		}
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			markTypeDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure("Mark Types", e);
		}
	}
}
