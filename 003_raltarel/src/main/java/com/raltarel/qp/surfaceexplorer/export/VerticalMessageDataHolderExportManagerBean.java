/*
 * Copies vertical message data holders into and out of an export archive. Export loads every
 * holder, wraps each one in its export form and writes the list as one zip entry. Import reads
 * that entry back, rebuilds each holder, reconnects its vertical message and surface by name, and
 * creates it. Import and deletion each run in a new transaction and report their outcome to the
 * supplied logger instead of throwing.
 */
package com.raltarel.qp.surfaceexplorer.export;

import com.raltarel.qp.core.domain.se.Surface;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.dao.VerticalMessageDataHolderDao;
import com.raltarel.qp.surfacexplorer.export.domain.VerticalMessageDataHolderJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class VerticalMessageDataHolderExportManagerBean {

	@EJB
	private SurfaceCentralDao surfaceDao;

	@EJB
	private VerticalMessageDataHolderDao verticalMessageDataHolderDao;

	@EJB
	private VerticalMessageDao verticalMessageDao;

	private static final String LOG_IDENTIFIER = "Vertical Message Data Holders";

	/**
	 * Export and import share this entry name, so both sides always read and write the same entry.
	 */
	private final static String FILE_NAME = "verticalMessageDataHolders";

	/**
	 * To export the vertical message data holders
	 * 
	 * @throws IOException
	 * @throws QException
	 */
	public void exportVerticalMessageDataHolders(ZipOutputStream zipOutStream)
			throws IOException, QException {
		List<VerticalMessageDataHolder> verticalMessageHolders = verticalMessageDataHolderDao
				.getAll();
		List<VerticalMessageDataHolderJpaExport> exportVerticalMessagesHolders = new ArrayList<VerticalMessageDataHolderJpaExport>();
		for (VerticalMessageDataHolder verticalMessageHolderItem : verticalMessageHolders) {
			exportVerticalMessagesHolders
					.add(new VerticalMessageDataHolderJpaExport(
							verticalMessageHolderItem));
		}

		ExportUtil
				.addZipEntryObject(zipOutStream, FILE_NAME, exportVerticalMessagesHolders);
	}

	/**
	 * To import vertical message data holders
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void importVerticalMessageDataHolders(String importDir,
			ExportImportLogger importLogger) {
		try {
			// A null result skips the loop and logs neither a success nor a failure.
			VerticalMessageDataHolderJpaExport[] messageHolderExportList = ExportUtil
					.getImportFromZipFile(importDir, FILE_NAME, VerticalMessageDataHolderJpaExport[].class);
			if (messageHolderExportList != null) {
				int count = 0;
				for (VerticalMessageDataHolderJpaExport messageHolderExportItem : messageHolderExportList) {
					VerticalMessageDataHolder messageHolder = this
							.makeVerticalMessageDataHolder(messageHolderExportItem);
					verticalMessageDataHolderDao.create(messageHolder);
					// Counts the created holders, so an entry with three holders logs a success
					// count of 3.
					++count;
				}
				importLogger.logSuccess(LOG_IDENTIFIER, count);
			}
		} catch (Exception e) {
			// Any exception, including one from a name lookup or from create, ends the loop early
			// and is logged instead of propagated, so the caller goes on to its next step.
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

	/**
	 * Deletes only the old vertical message data holders
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			// Removes every holder; a failure is logged rather than thrown.
			verticalMessageDataHolderDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

	/**
	 * Builds an unsaved holder from the export form, copying content and type and resolving both
	 * references by name.
	 */
	protected
	VerticalMessageDataHolder makeVerticalMessageDataHolder(
			VerticalMessageDataHolderJpaExport export) throws QException {
		VerticalMessageDataHolder messageDataHolder = new VerticalMessageDataHolder();
		messageDataHolder.setContent(export.getContent());
		messageDataHolder.setType(export.getType());
		// The vertical message has to exist under this name already, so vertical messages need to
		// be imported before the holders.
		VerticalMessage message = verticalMessageDao.findByName(export
				.getVerticalMessageName());
		messageDataHolder.setVerticalMessage(message);
		Surface surface = surfaceDao.getSurfaceByName(export
				.getSurfaceApplicationName());
		messageDataHolder.setSurfaceApplication(surface);
		return messageDataHolder;
	}

	@EJB
	public void setSurfaceDao(SurfaceCentralDao surfaceDao) {
		this.surfaceDao = surfaceDao;
	}

	@EJB
	public void setVerticalMessageDao(VerticalMessageDao verticalMessageDao) {
		this.verticalMessageDao = verticalMessageDao;
	}
}
