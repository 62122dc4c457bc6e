/*
 * Writes every service group into one zip entry and rebuilds service groups from that entry on
 * import. On import, the exported array is read from the import directory and each element becomes
 * a new entity. The branch profile, services and rule condition templates are looked up by name
 * through the DAOs. Queues, segmentation rules and rule conditions are built fresh from the
 * exported values. The import and the delete method each run in their own new transaction and
 * report errors to the import logger instead of throwing them.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.QueueJpaExport;
import com.raltarel.qp.cfm.export.domain.RuleConditionJpaExport;
import com.raltarel.qp.cfm.export.domain.SegmentationRuleJpaExport;
import com.raltarel.qp.cfm.export.domain.ServiceGroupJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceGroupDao;
import com.raltarel.qp.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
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
public class ServiceGroupExportManagerBean {

	/**
	 * Export and import both use this as the zip entry name, so renaming it stops
	 * importServiceGroups from finding entries in archives written under the old name.
	 */
	public static final String SERVICE_GROUPS = "serviceGroups";

	/**
	 * The container injects these DAOs into the fields; the public setters let them be supplied
	 * without the container.
	 */
	@EJB
	private BranchProfileDao branchProfileDao;
	@EJB
	private ServiceGroupDao serviceGroupDao;
	@EJB
	private RuleConditionTemplateDao ruleConditionTemplateDao;
	@EJB
	private ServiceDao serviceDao;

	public void setBranchProfileDao(BranchProfileDao branchProfileDao) {
		this.branchProfileDao = branchProfileDao;
	}

	public void setServiceGroupDao(ServiceGroupDao serviceGroupDao) {
		this.serviceGroupDao = serviceGroupDao;
	}

	public void setRuleConditionTemplateDao(RuleConditionTemplateDao ruleConditionTemplateDao) {
		this.ruleConditionTemplateDao = ruleConditionTemplateDao;
	}

	public void setServiceDao(ServiceDao serviceDao) {
		this.serviceDao = serviceDao;
	}

	/**
	 * Loads all groups, wraps each in an export object in load order, and writes the whole list as
	 * a single entry; with no groups the list passed is empty.
	 */
	public void exportServiceGroups(ZipOutputStream zipOutStream) throws IOException, QException {
		List<ServiceGroupJpa> serviceGroupList = serviceGroupDao.getAll();
		List<ServiceGroupJpaExport> serviceGroupExportList = new ArrayList<>();

		for (ServiceGroupJpa serviceGroup : serviceGroupList) {
			serviceGroupExportList.add(new ServiceGroupJpaExport(serviceGroup));
		}

		ExportUtil.addZipEntryObject(zipOutStream, SERVICE_GROUPS, serviceGroupExportList);
	}

	/** Possible errors/fails are covered by exception handler in this method. */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void importServiceGroups(String importDir, ExportImportLogger importLogger) {
		// Holds the branch profile name of the group being imported so a failure can be tied to
		// it; it stays null if reading the zip entry fails.
		String component = null;

		try {
			ServiceGroupJpaExport[] serviceGroupExportList =
				ExportUtil.getImportFromZipFile(importDir, SERVICE_GROUPS, ServiceGroupJpaExport[].class);

			// When the reader returns null, nothing is created and neither success nor failure is
			// logged.
			if (serviceGroupExportList != null) {
				int count = 0;
				// Any exception stops the loop at that element and goes to the catch, so the
				// success count is logged only when every group was created.
				for (ServiceGroupJpaExport jpaExport : serviceGroupExportList) {
					// Set before the entity is built, so a failing lookup or create is logged with
					// this group's branch profile name.
					component = jpaExport.getBranchProfileName();
					ServiceGroupJpa serviceGroup = makeServiceGroupJpa(jpaExport);
					serviceGroupDao.create(serviceGroup);
					count++;
				}
				importLogger.logSuccess("Service Groups", count);
			}
		} catch (Exception e) {
			importLogger.logFailure("Service Groups", component, e);
		}
	}

	/**
	 * Returns an unsaved entity. Branch profile and services are resolved from existing rows,
	 * while queues and segmentation rules are newly built objects. Example: an export with branch
	 * profile "B1" and service names ["s1","s2"] yields a group holding B1's profile and two
	 * services in that order.
	 */
	public ServiceGroupJpa makeServiceGroupJpa(ServiceGroupJpaExport jpaExport) throws QException {
		ServiceGroupJpa serviceGroup = new ServiceGroupJpa();

		BranchProfileJpa branchProfile = branchProfileDao.getBranchProfile(jpaExport.getBranchProfileName());
		serviceGroup.setBranchProfile(branchProfile);

		serviceGroup.setQueuingType(jpaExport.getQueuingType());

		// The exported service name list must not be null, since the loop in setServices iterates
		// it directly.
		setServices(serviceGroup, jpaExport.getServiceNames());

		QueueJpa defaultQueue = makeQueueJpa(jpaExport.getQueueJpaExport());
		serviceGroup.setDefaultQueue(defaultQueue);

		// A null exported list leaves the segmentations null, and an empty one gives an empty
		// list.
		List<SegmentationRuleJpa> segmentationRuleList = makeSegmentationRules(jpaExport.getSegmentationRuleExportList());
		serviceGroup.setSegmentations(segmentationRuleList);

		return serviceGroup;
	}

	/**
	 * Keeps the order and any duplicates of the names, adding each lookup result as returned.
	 */
	private void setServices(ServiceGroupJpa serviceGroup, List<String> serviceNames) throws QException {
		List<ServiceJpa> serviceList = new ArrayList<>();

		for (String serviceName : serviceNames) {
			ServiceJpa service = serviceDao.getServiceByInternalName(serviceName);
			serviceList.add(service);
		}

		serviceGroup.setServices(serviceList);
	}

	/**
	 * Copies the six queue fields one to one; the export must not be null.
	 */
	public QueueJpa makeQueueJpa(QueueJpaExport jpaExport) throws QException {
		QueueJpa queue = new QueueJpa();

		queue.setEnd(jpaExport.getEnd());
		queue.setName(jpaExport.getName());
		queue.setQueueLetters(jpaExport.getQueueLetters());
		queue.setServiceLevel(jpaExport.getServiceLevel());
		queue.setStart(jpaExport.getStart());
		queue.setType(jpaExport.getType());

		return queue;
	}

	/**
	 * Null is passed through as null rather than turned into an empty list.
	 */
	private List<SegmentationRuleJpa> makeSegmentationRules(List<SegmentationRuleJpaExport> segmentationRuleExportList)
		throws QException {
		List<SegmentationRuleJpa> segmentationRuleList = null;

		if (segmentationRuleExportList != null) {
			segmentationRuleList = new ArrayList<>();

			for (SegmentationRuleJpaExport segmentationRuleExport : segmentationRuleExportList) {
				segmentationRuleList.add(makeSegmentationRuleJpa(segmentationRuleExport));
			}
		}

		return segmentationRuleList;
	}

	/**
	 * Each rule gets its own queue object built from its export, separate from the group's default
	 * queue.
	 */
	public SegmentationRuleJpa makeSegmentationRuleJpa(SegmentationRuleJpaExport segmentationRuleExport)
		throws QException {
		SegmentationRuleJpa segmentationRule = new SegmentationRuleJpa();

		segmentationRule.setName(segmentationRuleExport.getName());

		List<RuleConditionJpa> ruleConditionList =
			makeRuleConditions(segmentationRuleExport.getRuleConditionExportList());

		segmentationRule.setConditions(ruleConditionList);

		QueueJpa queue = makeQueueJpa(segmentationRuleExport.getQueueJpaExport());
		segmentationRule.setQueue(queue);

		return segmentationRule;
	}

	/**
	 * As with segmentation rules, a null list stays null.
	 */
	private List<RuleConditionJpa> makeRuleConditions(List<RuleConditionJpaExport> ruleConditionExportList)
		throws QException {
		List<RuleConditionJpa> ruleConditionList = null;

		if (ruleConditionExportList != null) {
			ruleConditionList = new ArrayList<>();
			for (RuleConditionJpaExport ruleConditionExport : ruleConditionExportList) {
				ruleConditionList.add(makeRuleConditionJpa(ruleConditionExport));
			}
		}

		return ruleConditionList;
	}

	/**
	 * The template is resolved by the pair of exported type and description; the values are copied
	 * unchanged.
	 */
	public RuleConditionJpa makeRuleConditionJpa(RuleConditionJpaExport ruleConditionExport) throws QException {
		RuleConditionJpa ruleCondition = new RuleConditionJpa();

		ruleCondition.setValues(ruleConditionExport.getValues());

		RuleConditionTemplateJpa ruleConditionTemplate =
			ruleConditionTemplateDao.getConditionTemplate(ruleConditionExport.getRuleConditionTemplateType(),
				ruleConditionExport.getRuleConditionTemplateDescription());

		ruleCondition.setConditonTemplate(ruleConditionTemplate);

		return ruleCondition;
	}

	/**
	 * Removes every service group in a separate transaction; an exception is logged rather than
	 * thrown, so the caller carries on.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			serviceGroupDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure("Service Groups", e);
		}
	}
}
