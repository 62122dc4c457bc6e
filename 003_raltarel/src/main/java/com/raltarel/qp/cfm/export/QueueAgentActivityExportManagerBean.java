/*
 * Exports every queue agent activity as the "queueAgentActivities" zip entry and recreates them on
 * import. Each activity keeps its activity value and timestamp. It is linked to its agent by
 * looking up the agent id stored in the record, with no id mapping, so the agents must already
 * exist under the same ids. Import and deleteOldData each run in a new transaction and log results
 * under "Queue Agent Activities" instead of throwing.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.QueueAgentActivityJpaExport;
import com.raltarel.qp.core.domain.agent.QueueAgentActivityDao;
import com.raltarel.qp.core.domain.agent.QueueAgentActivityJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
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
public class QueueAgentActivityExportManagerBean {
	private static final String LOG_IDENTIFIER = "Queue Agent Activities";
	private static final String FILE_NAME = "queueAgentActivities";

	@EJB
	private QueueAgentActivityDao queueAgentActivityDao;

	@EJB
	private QueueAgentDao queueAgentDao;

	public void exportQueueAgentActivities(ZipOutputStream zipOutStream) throws IOException, QException {
		// Get domain data
		List<QueueAgentActivityJpa> activities = queueAgentActivityDao.getAll();

		// Copy to export/import POJOs
		List<QueueAgentActivityJpaExport> export = new ArrayList<QueueAgentActivityJpaExport>();

		for (QueueAgentActivityJpa activityItem : activities) {
			QueueAgentActivityJpaExport exportItem = new QueueAgentActivityJpaExport(activityItem);
			export.add(exportItem);
		}

		// Add to zip output stream
		ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, export);
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void importQueueAgentActivities(String importDir, ExportImportLogger importLogger) {
		// Loop through list and try to insert one by one
		String component = null;
		// A failure on any record ends the loop, is logged with the agent id reached, and stops
		// the success count from being logged. A null result from the reader creates and logs
		// nothing.
		try {
			// Create domain object for import
			QueueAgentActivityJpaExport[] export = ExportUtil
					.getImportFromZipFile(importDir, FILE_NAME, QueueAgentActivityJpaExport[].class);

			if (export != null) {
				int count = 0;
				for (QueueAgentActivityJpaExport exportItem : export) {
					// The agent id stands in as the component name in the failure log, since the
					// record is identified here only by its agent.
					component = exportItem.getAgentId();

					QueueAgentActivityJpa activityItem = makeQueueAgentActivityJpa(exportItem);
					queueAgentActivityDao.create(activityItem);

					++count;
				}
				importLogger.logSuccess(LOG_IDENTIFIER, count);
			}
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, component, e);
		}
	}

	protected QueueAgentActivityJpa makeQueueAgentActivityJpa(QueueAgentActivityJpaExport exportItem)
			throws QException {
		QueueAgentActivityJpa activity = new QueueAgentActivityJpa();

		activity.setActivity(exportItem.getActivity());
		activity.setTimestamp(exportItem.getTimestamp());

		// The agent is looked up by the exported id as it stands, and the result is cast to
		// QueueAgentJpa.
		QueueAgentJpa agent = (QueueAgentJpa) queueAgentDao.findById(exportItem.getAgentId());
		activity.setAgent(agent);

		return activity;
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			queueAgentActivityDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

	public void setQueueAgentDao(QueueAgentDao queueAgentDao) {
		this.queueAgentDao = queueAgentDao;
	}
}
