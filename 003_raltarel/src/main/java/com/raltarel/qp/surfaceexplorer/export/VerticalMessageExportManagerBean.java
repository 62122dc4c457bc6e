/*
 * Moves vertical messages, together with their service mappings, into and out of an export
 * archive. Export wraps every vertical message in its export form and writes the list as one zip
 * entry. Import reads the entry, rebuilds each message and its mappings from the nested export
 * data, and stores it through the DAO's update. Deletion first removes all service mappings and
 * then all vertical messages, and both import and deletion run in new transactions and log
 * failures instead of throwing.
 */
package com.raltarel.qp.surfaceexplorer.export;

import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.vm.ServiceMapping;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.dao.JourneyScheduleDao;
import com.raltarel.qp.surfacexplorer.export.domain.ServiceMappingJpaExport;
import com.raltarel.qp.surfacexplorer.export.domain.VerticalMessageJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class VerticalMessageExportManagerBean {

	@EJB
	private ServiceDao serviceDao;

	@EJB
	private VerticalMessageDao verticalMessageDao;

	@EJB
	private JourneyScheduleDao journeyScheduleDao;

	private static final String LOG_IDENTIFIER = "Vertical Messages";

	private final static String FILE_NAME = "verticalMessages";

	/**
	 * To export the vertical messages
	 * 
	 * @throws IOException
	 * @throws QException
	 */
	public void exportVerticalMessageDataHolders(ZipOutputStream zipOutStream)
			throws IOException, QException {
		// Despite the method name, this method exports vertical messages; the coordinator calls it
		// under this name.
		List<VerticalMessage> verticalMessages = verticalMessageDao
				.getAllVerticalMessages();
		List<VerticalMessageJpaExport> exportVerticalMessages = new ArrayList<VerticalMessageJpaExport>();
		for (VerticalMessage verticalMessageItem : verticalMessages) {
			exportVerticalMessages.add(new VerticalMessageJpaExport(verticalMessageItem));
		}

		ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportVerticalMessages);
	}

	/**
	 * To import vertical messages
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void importVerticalMessages(String importDir,
			ExportImportLogger importLogger) {
		try {
			// A null result means nothing is stored and nothing is logged.
			VerticalMessageJpaExport[] verticalMessageExportList = ExportUtil
					.getImportFromZipFile(importDir, FILE_NAME, VerticalMessageJpaExport[].class);
			if (verticalMessageExportList != null) {
				int count = 0;
				for (VerticalMessageJpaExport verticalMessageExportItem : verticalMessageExportList) {
					VerticalMessage verticalMessage = this
							.makeVerticalMessage(verticalMessageExportItem);
					// Stored through update rather than create, unlike the data holder import.
					verticalMessageDao.update(verticalMessage);
					++count;
				}
				importLogger.logSuccess(LOG_IDENTIFIER, count);
			}
		} catch (Exception e) {
			// The first failing message stops the rest of the loop, and the messages already
			// handled are not reported in a success count.
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

	/**
	 * Deletes the old service mappings and vertical messages
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			// Mappings are removed before the messages they point to.
			deleteServiceMappingsData();
			deleteVerticalMessageData();
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

	/**
	 * Removes each scheduled service mapping one at a time through the journey schedule DAO.
	 */
	private void deleteServiceMappingsData() throws QException {
		List<ServiceMapping> serviceMappings = journeyScheduleDao
				.getAllScheduling();
		for (ServiceMapping serviceMappingItem : serviceMappings) {
			journeyScheduleDao.removeMapping(serviceMappingItem);
		}
	}

	private void deleteVerticalMessageData() throws QException {
		List<VerticalMessage> verticalMessages = verticalMessageDao.getAllVerticalMessages();
		for (VerticalMessage verticalMessageItem : verticalMessages) {
			verticalMessageDao.deleteVerticalMessage(verticalMessageItem.getId());
		}
	}

	/**
	 * Builds an unsaved message from the export form by copying its plain fields before adding the
	 * nested mappings.
	 */
	protected
	VerticalMessage makeVerticalMessage(
			VerticalMessageJpaExport export) throws QException {
		VerticalMessage message = new VerticalMessage();
		message.setName(export.getName());
		message.setDescription(export.getDescription());
		message.setIcon(export.getIcon());
		message.setModifyTime(export.getModifyTime());
		message.setWorkstationMessage(export.getWorkstationMessage());
		setupServiceMappings(message, export);
		// Starts with an empty holder list because the holders are imported separately and link
		// back to the message by name.
		message.setVerticalMessageDataHolders(new ArrayList<>());
		return message;
	}

	private void setupServiceMappings(VerticalMessage message,
			VerticalMessageJpaExport export) throws QException {
		List<ServiceMapping> serviceMappings = new ArrayList<ServiceMapping>();
		// Each nested export mapping becomes a new ServiceMapping that points back at this
		// message, so both sides of the link are set before the message is stored.
		for (ServiceMappingJpaExport exportServiceMappingItem : export.getExportServiceMappings()) {
			ServiceMapping serviceMapping = this.makeServiceMapping(exportServiceMappingItem,message);
			serviceMappings.add(serviceMapping);
		}
		message.setServiceMappings(serviceMappings);
	}

	protected
	ServiceMapping makeServiceMapping(ServiceMappingJpaExport export,
			VerticalMessage message) throws QException {
		ServiceMapping mapping = new ServiceMapping();
		mapping.setStartDate(export.getStartDate());
		mapping.setEndDate(export.getEndDate());
		mapping.setModifyTime(export.getModifyTime());
		// The service is looked up by its internal name in the target data rather than carried
		// inside the export.
		ServiceJpa service = serviceDao.getServiceByInternalName(export
				.getServiceInternalName());
		mapping.setService(service);
		mapping.setVerticalMessage(message);
		return mapping;
	}

	@EJB
	public void setServiceDao(ServiceDao serviceDao) {
		this.serviceDao = serviceDao;
	}
}
