/*
 * Converts the service groups of a branch's branch profile into JIQL XML nodes under a CFM node.
 * addServiceGroupsXml resolves the profile from the branch id. For each group it builds a queue
 * template from the group's default queue, its services with their delivered services and outcome
 * codes, and its segmentation rules with their conditions. Every mark met as a service or
 * delivered-service outcome goes into one shared list while services are built; once all groups
 * are done, each collected mark becomes a top-level outcome entry. Both DAOs are injected into
 * fields.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.domain.QueuingType;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.core.domain.cfm.ServiceGroupDao;
import com.raltarel.qp.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.core.xml.qagent.JiqlDeliveredServiceXml;
import com.raltarel.qp.core.xml.qagent.JiqlOutcomeXml;
import com.raltarel.qp.core.xml.qagent.JiqlQueueTemplateXml;
import com.raltarel.qp.core.xml.qagent.JiqlSegmentationRuleConditionXml;
import com.raltarel.qp.core.xml.qagent.JiqlSegmentationRuleXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceGroupXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceOutcomeXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class ServiceGroupPublishManagerBean implements ServiceGroupPublishManager {

	@EJB
	ServiceGroupDao serviceGroupDao;
	@EJB
	BranchDao branchDao;

	@Override
	public void addServiceGroupsXml(JiqlCfmXml jiqlCfmXml, Integer branchId) throws QException {
		Integer branchProfileId = branchDao.getBranchProfileIdByBranchId(branchId);
		List<ServiceGroupJpa> serviceGroupJpas = serviceGroupDao.getServiceGroupsForBranchProfile(branchProfileId);
		// This list is passed through addServices, createJiqlServiceXml and
		// createJiqlDeliveredServiceXml and collects marks without removing duplicates: a mark
		// used by two services is added twice and so produces two top-level outcome entries.
		List<MarkJpa> outComeList = new ArrayList<>();

		for (ServiceGroupJpa serviceGroupJpa : serviceGroupJpas) {
			JiqlServiceGroupXml jiqlServiceGroupXml = new JiqlServiceGroupXml();
			// The group's own queuing type is used here, while segmentation-rule queues are always
			// built as VIRTUAL.
			jiqlServiceGroupXml.setQueueTemplate(createJiqlQueueTemplateXml(serviceGroupJpa.getDefaultQueue(), serviceGroupJpa.getQueuingType()));
                        jiqlServiceGroupXml.setOrigId(serviceGroupJpa.getId());

			addServices(jiqlServiceGroupXml, serviceGroupJpa, outComeList);
			addSegmentationRules(jiqlServiceGroupXml, serviceGroupJpa);

			jiqlCfmXml.addServiceGroup(jiqlServiceGroupXml);
		}
		// Runs after the loop so that outcomes from all groups are included.
		addOutComes(jiqlCfmXml, outComeList);

	}

	private void addSegmentationRules(JiqlServiceGroupXml jiqlServiceGroupXml, ServiceGroupJpa serviceGroupJpa) {
		List<SegmentationRuleJpa> segmentationRules = serviceGroupJpa.getSegmentations();

		for (SegmentationRuleJpa segmentationRule : segmentationRules) {
			JiqlSegmentationRuleXml jiqlSegmentationRuleXml = new JiqlSegmentationRuleXml();
			jiqlSegmentationRuleXml.setOrigId(segmentationRule.getId());
			jiqlSegmentationRuleXml.setName(segmentationRule.getName());
			// Segmentation queues are published as VIRTUAL whatever the group's queuing type.
			jiqlSegmentationRuleXml.setQueue(createJiqlQueueTemplateXml(segmentationRule.getQueue(), QueuingType.VIRTUAL));
			addSegmentationRuleConditions(jiqlSegmentationRuleXml, segmentationRule);

			jiqlServiceGroupXml.addSegmentationRule(jiqlSegmentationRuleXml);

		}

	}

	private void addSegmentationRuleConditions(JiqlSegmentationRuleXml jiqlSegmentationRuleXml,
			SegmentationRuleJpa segmentationRule) {

		List<RuleConditionJpa> ruleConditions = segmentationRule.getConditions();

		for (RuleConditionJpa ruleCondition : ruleConditions) {
			JiqlSegmentationRuleConditionXml jiqlRuleConditionXml = new JiqlSegmentationRuleConditionXml();
			jiqlRuleConditionXml.setConditionClass(ruleCondition.getConditonTemplate().getConditionClass());
			jiqlRuleConditionXml.setOrigId(ruleCondition.getId());
			// Spaces around the comma-separated values are stripped before publishing; see
			// getValuesWithoutSpaces.
			jiqlRuleConditionXml.setValues(getValuesWithoutSpaces(ruleCondition.getValues()));

			jiqlSegmentationRuleXml.addRuleCondition(jiqlRuleConditionXml);
		}

	}

	/**
	 * Splits on commas, trims each part and joins with commas, so " a, b ,c" becomes "a,b,c".
	 * Spaces inside a value stay ("x y"). Trailing empty parts vanish because of split, so "a,b,"
	 * gives "a,b", and an empty string stays empty. A null input throws a NullPointerException.
	 */
	private String getValuesWithoutSpaces(String values) {
		String[] valueArr = values.split(",");
		String result = null;
		for (String value : valueArr) {
			if (result == null) {
				result = value.trim();
			} else {
				result = result + "," + value.trim();
			}
		}
		return result;
	}

	private void addServices(JiqlServiceGroupXml jiqlServiceGroupXml, ServiceGroupJpa serviceGroupJpa,
			List<MarkJpa> outComeList) {

		List<ServiceJpa> serviceJpas = serviceGroupJpa.getServices();

		for (ServiceJpa serviceJpa : serviceJpas) {
			jiqlServiceGroupXml.addService(createJiqlServiceXml(serviceJpa, outComeList));
		}

	}

	private void addOutComes(JiqlCfmXml jiqlCfmXml, List<MarkJpa> outComeList) {
		for (MarkJpa outcomeJpa : outComeList) {
			JiqlOutcomeXml jiqlOutcomeXml = new JiqlOutcomeXml();
			// Both the code and the origId are set to the mark id.
			jiqlOutcomeXml.setCode(outcomeJpa.getId());
			jiqlOutcomeXml.setName(outcomeJpa.getName());
                        jiqlOutcomeXml.setOrigId(outcomeJpa.getId());
			jiqlCfmXml.addOutcome(jiqlOutcomeXml);
		}

	}

	private JiqlQueueTemplateXml createJiqlQueueTemplateXml(QueueJpa queueJpa, QueuingType queuingType) {
		JiqlQueueTemplateXml jiqlQueueTemplateXml = new JiqlQueueTemplateXml();
		jiqlQueueTemplateXml.setFirstNumber(1);
		jiqlQueueTemplateXml.setLastNumber(200);
		jiqlQueueTemplateXml.setFirstNumber(queueJpa.getStart());
		jiqlQueueTemplateXml.setLastNumber(queueJpa.getEnd());
		// maxSize is fixed at 200 whatever the queue's range; the first and last numbers come from
		// the queue's start and end.
		jiqlQueueTemplateXml.setMaxSize(200);
		jiqlQueueTemplateXml.setOrigId(queueJpa.getId());
		jiqlQueueTemplateXml.setName(queueJpa.getName());
		jiqlQueueTemplateXml.setTicketPrefix(queueJpa.getQueueLetters());
		jiqlQueueTemplateXml.setServiceLevel(queueJpa.getServiceLevel());
		jiqlQueueTemplateXml.setType(queueJpa.getType());
		return jiqlQueueTemplateXml;
	}

	private JiqlServiceXml createJiqlServiceXml(ServiceJpa serviceJpa, List<MarkJpa> outComeList) {
		JiqlServiceXml jiqlServiceXml = new JiqlServiceXml();

		jiqlServiceXml.setInternalName(serviceJpa.getInternalName());
		jiqlServiceXml.setExternalName(serviceJpa.getExternalName());
		jiqlServiceXml.setInternalDescription(serviceJpa.getInternalDescription());
		jiqlServiceXml.setExternalDescription(serviceJpa.getExternalDescription());
		jiqlServiceXml.setOrigId(serviceJpa.getId());
		jiqlServiceXml.setTargetTransactionTime(serviceJpa.getTargetTransactionTime());
		jiqlServiceXml.setBookingEnabled(serviceJpa.getBookingEnabled());
		jiqlServiceXml.setMobileEnabled(serviceJpa.getMobileEnabled());

		// Each outcome is written into the service as a code and also recorded in outComeList for
		// the top-level outcome list.
		List<MarkJpa> outcomes = serviceJpa.getOutcomes();
		for (MarkJpa outcomeJpa : outcomes) {
			jiqlServiceXml.addOutcome(createJiqlOutcomeXml(outcomeJpa));
			outComeList.add(outcomeJpa);
		}

		List<DeliveredServiceJpa> deliveredServices = serviceJpa.getDeliveredServices();
		for (DeliveredServiceJpa deliveredServiceJpa : deliveredServices) {
			jiqlServiceXml.addDeliveredService(createJiqlDeliveredServiceXml(deliveredServiceJpa, outComeList));
		}

		// Every service must have a ticket template, otherwise a NullPointerException aborts the
		// publish.
		jiqlServiceXml.setTicketTemplateId(serviceJpa.getTicketTemplate().getId());

		return jiqlServiceXml;
	}

	private JiqlDeliveredServiceXml createJiqlDeliveredServiceXml(DeliveredServiceJpa deliveredServiceJpa,
			List<MarkJpa> outComeList) {
		JiqlDeliveredServiceXml jiqlDeliveredServiceXml = new JiqlDeliveredServiceXml();
		jiqlDeliveredServiceXml.setOrigId(deliveredServiceJpa.getId());
                jiqlDeliveredServiceXml.setName(deliveredServiceJpa.getName());


		// Delivered-service outcomes are recorded in the same shared list as service outcomes.
		List<MarkJpa> outcomes = deliveredServiceJpa.getOutcomes();
		for (MarkJpa outcomeJpa : outcomes) {
			jiqlDeliveredServiceXml.addOutcome(createJiqlOutcomeXml(outcomeJpa));
			outComeList.add(outcomeJpa);
		}
		
		return jiqlDeliveredServiceXml;
	}

	/**
	 * Carries only the mark id as its code; the mark's name is published once in the top-level
	 * outcome entries that addOutComes builds.
	 */
	private JiqlServiceOutcomeXml createJiqlOutcomeXml(MarkJpa markJpa) {
		JiqlServiceOutcomeXml jiqlServiceOutcomeXml = new JiqlServiceOutcomeXml();
		jiqlServiceOutcomeXml.setCode(markJpa.getId());
		return jiqlServiceOutcomeXml;
	}

}
