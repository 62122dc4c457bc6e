/*
 * Writes every work profile, with the queue ordering rows of all its calling rules, into one zip
 * entry and rebuilds them on import. Import creates each profile first. Then, for each exported
 * calling rule, it creates the rule, attaches it to the profile found again by name and branch
 * profile, and creates its queue ordering rows. Pool queues are found by name and type and created
 * when that lookup throws. Other queues are found by branch profile and name. Import and delete
 * run in new transactions and log errors instead of throwing them.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.cfm.export.domain.CallingRuleJpaExport;
import com.raltarel.qp.cfm.export.domain.QueueRuleSortingJpaExport;
import com.raltarel.qp.cfm.export.domain.RuleConditionJpaExport;
import com.raltarel.qp.cfm.export.domain.WorkProfileJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.CallingRuleDao;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingDao;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingJpa;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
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
public class WorkProfileExportManagerBean {
	/**
	 * Export and import both use this as the zip entry name.
	 */
	private final String WORKPROFILES = "workProfiles";

	/**
	 * These three DAOs are injected through the annotated setters at the end of the class, and the
	 * rest through field injection.
	 */
	private WorkProfileDao workProfileDao;
	private BranchProfileDao branchProfileDao;
	private QueueRuleSortingDao queueRuleSortingDao;

	@EJB
	private CallingRuleDao callingRuleDao;
	@EJB
	private RuleActionTemplateDao ruleActionTemplateDao;
	@EJB
	private QueueDao queueDao;
	@EJB
	private RuleConditionTemplateDao ruleConditionTemplateDao;

	/**
	 * For each profile, gathers the ordering rows of its rules and hands them with the profile to
	 * the export constructor; the whole list becomes a single entry.
	 */
	public void exportWorkProfiles(ZipOutputStream zipOutStream) throws IOException, QException {
		List<WorkProfileJpa> workProfiles = workProfileDao.getAll();
		List<WorkProfileJpaExport> workProfileExportList = new ArrayList<>();
		for (WorkProfileJpa workProfile : workProfiles) {
			List<QueueRuleSortingJpa> queueRuleSorting = getQueueRuleOrderingForAllRules(workProfile);
			WorkProfileJpaExport workProfileJpaExport = new WorkProfileJpaExport(workProfile, queueRuleSorting);
			workProfileExportList.add(workProfileJpaExport);
		}
		ExportUtil.addZipEntryObject(zipOutStream, WORKPROFILES, workProfileExportList);
	}

	/**
	 * Concatenates the rows rule by rule in getRules() order; for example, rules with 2 and 3 rows
	 * give 5 rows, the first rule's first. Here getRules() must not be null, because the loop
	 * iterates it directly.
	 */
	protected List<QueueRuleSortingJpa> getQueueRuleOrderingForAllRules(WorkProfileJpa workProfile)
		throws QException {
		List<QueueRuleSortingJpa> all = new ArrayList<>();
		for (CallingRuleJpa callingRuleJpa : workProfile.getRules()) {
			List<QueueRuleSortingJpa> queueRuleSorting = queueRuleSortingDao.getSortingForRule(callingRuleJpa.getId());
			all.addAll(queueRuleSorting);
		}
		return all;
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void importWorkProfiles(String importDir, ExportImportLogger importLogger) {
		// Names the profile being imported for the failure log; it is assigned only after the
		// entity has been built.
		String component = null;

		try {
			WorkProfileJpaExport[] workProfileExportList =
				ExportUtil.getImportFromZipFile(importDir, WORKPROFILES, WorkProfileJpaExport[].class);
			if (workProfileExportList != null) {
				int count = 0;
				for (WorkProfileJpaExport workProfileExport : workProfileExportList) {
					WorkProfileJpa workProfile = makeJpaObject(workProfileExport);
					component = workProfile.getName();
					// The profile must be persisted before its rules, because updateWorkProfile
					// looks it up again by name and branch profile.
					workProfileDao.create(workProfile);

					for (CallingRuleJpaExport callingRuleExport : workProfileExport.getCallingRules()) {
						CallingRuleJpa callingRule = makeJpaObject(callingRuleExport);
						// The instance returned by create is kept, and the profile's rule list and
						// the new ordering rows then reference it.
						callingRule = callingRuleDao.create(callingRule);
						updateWorkProfile(callingRule, workProfileExport.getName(), workProfileExport
								.getBranchProfileName());
						createQueueRuleSorting(callingRule, callingRuleExport.getQueueRuleSorting(),
								workProfileExport.getBranchProfileName());
					}
					count++;
				}
				importLogger.logSuccess("Work Profiles", count);
			}
		} catch (Exception e) {
			importLogger.logFailure("Work Profiles", component, e);
		}
	}

	/**
	 * Sets only name and branch profile; rules are attached later, one by one, through
	 * updateWorkProfile.
	 */
	protected WorkProfileJpa makeJpaObject(WorkProfileJpaExport export) throws QException {
		WorkProfileJpa workProfile = new WorkProfileJpa();
		workProfile.setName(export.getName());
		BranchProfileJpa branchProfile = branchProfileDao.getBranchProfile(export.getBranchProfileName());
		workProfile.setBranchProfile(branchProfile);
		return workProfile;
	}

	/**
	 * An action is looked up only for a non-empty description, so a null or empty one leaves the
	 * rule without an action. The exported conditions list must not be null.
	 */
	protected CallingRuleJpa makeJpaObject(CallingRuleJpaExport export) throws QException {
		CallingRuleJpa callingRule = new CallingRuleJpa();
		if (export.getActionDescription() != null && !export.getActionDescription().isEmpty()) {
			RuleActionTemplateJpa action =
				ruleActionTemplateDao.findRuleActionTemplate(export.getActionDescription(), RuleType.CALLING_RULE);
			callingRule.setAction(action);
		}
		callingRule.setConditions(makeRuleConditionJpas(export.getRuleConditions()));
		return callingRule;
	}

	/**
	 * Always returns a new list (empty for empty input); a null argument is not tolerated because
	 * it is iterated directly.
	 */
	protected List<RuleConditionJpa> makeRuleConditionJpas(List<RuleConditionJpaExport> exports) throws QException {
		List<RuleConditionJpa> conditions = new ArrayList<>();

		for (RuleConditionJpaExport export : exports) {
			RuleConditionJpa ruleCondition = new RuleConditionJpa();

			ruleCondition.setValues(export.getValues());

			RuleConditionTemplateJpa ruleConditionTemplate =
				ruleConditionTemplateDao.getConditionTemplate(export.getRuleConditionTemplateType(),
					export.getRuleConditionTemplateDescription());
			ruleCondition.setConditonTemplate(ruleConditionTemplate);

			conditions.add(ruleCondition);
		}

		return conditions;
	}

	/**
	 * Reloads the stored profile, creates its rule list if missing, appends the rule and saves it;
	 * each call adds one rule.
	 */
	protected void updateWorkProfile(CallingRuleJpa callingRule, String workProfileName, String branchProfileName)
		throws QException {
		WorkProfileJpa workProfile = workProfileDao.findWorkProfile(workProfileName, branchProfileName);
		if (workProfile.getRules() == null) {
			workProfile.setRules(new ArrayList<CallingRuleJpa>());
		}
		workProfile.getRules().add(callingRule);
		workProfileDao.update(workProfile);
	}

	/**
	 * Each exported entry becomes one new row linking the rule to a queue with the exported queue
	 * order.
	 */
	protected void createQueueRuleSorting(CallingRuleJpa callingRule,
			List<QueueRuleSortingJpaExport> queueRuleSorting, String branchProfileName) throws QException {
		for (QueueRuleSortingJpaExport sorting : queueRuleSorting) {

			QueueJpa queue = null;
			// Pool queues are resolved by name and type across all branch profiles, not per
			// branch.
			if (QueueType.USER_POOL.equals(sorting.getQueueType())
					|| QueueType.SERVICE_POINT_POOL.equals(sorting.getQueueType())) {
				try {
					// try to get an existing pool
					queue = queueDao.getQueueByNameAndType(sorting.getQueueName(), sorting.getQueueType());
					// if no pools are found we will create a new one
				} catch (QException nre) {
					// Any QException from the lookup leads here, and the new pool is saved with
					// only its name and type.
					queue = new QueueJpa();
					queue.setName(sorting.getQueueName());
					queue.setType(sorting.getQueueType());
					queue = queueDao.create(queue);
				}

			} else {
				// The arguments go as branch profile name, then queue name; there is no fallback,
				// so an exception here ends the whole import and is logged.
				queue = queueDao.getQueueByNameAndBranchProfile(branchProfileName, sorting.getQueueName());
			}

			QueueRuleSortingJpa jpa = new QueueRuleSortingJpa();
			jpa.setQueue(queue);
			jpa.setRule(callingRule);
			jpa.setQueueOrder(sorting.getQueueOrder());

			queueRuleSortingDao.create(jpa);
		}
	}

	/**
	 * For each profile, the ordering rows of its rules are deleted first, while the rule ids are
	 * still reachable through the profile, and then the profile itself. An exception stops the
	 * loop and is logged.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			List<WorkProfileJpa> workProfileList = workProfileDao.getAll();

			for (WorkProfileJpa workProfile : workProfileList) {
				for (CallingRuleJpa rule : workProfile.getRules()) {
					queueRuleSortingDao.deleteByRule(rule.getId());
				}

				workProfileDao.delete(workProfile);

			}
		} catch (Exception e) {
			importLogger.logFailure("Work Profiles", e);
		}
	}

	/**
	 * Setter injection for one of the three DAOs that lack field annotations.
	 */
	@EJB
	public void setWorkProfileDao(WorkProfileDao workProfileDao) {
		this.workProfileDao = workProfileDao;
	}

	@EJB
	public void setBranchProfileDao(BranchProfileDao branchProfileDao) {
		this.branchProfileDao = branchProfileDao;
	}

	@EJB
	public void setQueueRuleSortingDao(QueueRuleSortingDao queueRuleSortingDao) {
		this.queueRuleSortingDao = queueRuleSortingDao;
	}

}
