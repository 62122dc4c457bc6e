/*
 * Exports a SegmentationRuleJpa as its name, a QueueJpaExport of its queue and a list holding one
 * RuleConditionJpaExport per condition. The id and the QueueJpa link return null or discard their
 * argument and are hidden from Jackson, so the nested export objects stand in for them.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleJpa;

import java.util.ArrayList;
import java.util.List;

public class SegmentationRuleJpaExport extends SegmentationRuleJpa{

	private QueueJpaExport queueJpaExport;
	private List<RuleConditionJpaExport> ruleConditionExportList;

	public SegmentationRuleJpaExport() {
	}

	public SegmentationRuleJpaExport(SegmentationRuleJpa segmentationRule) {
		super.setName(segmentationRule.getName());
		// The rule's queue must be non-null, because QueueJpaExport reads from it without a check.
		this.queueJpaExport = new QueueJpaExport(segmentationRule.getQueue());
		createRuleConditionList(segmentationRule.getConditions());
	}

	/**
	 * A null condition list leaves ruleConditionExportList null rather than empty; otherwise one
	 * export is added per condition, in source order.
	 */
	private void createRuleConditionList(List<RuleConditionJpa> ruleConditionList) {
		if (ruleConditionList != null) {
			this.ruleConditionExportList = new ArrayList<>();
			for (RuleConditionJpa ruleCondition : ruleConditionList) {
				this.ruleConditionExportList.add(new RuleConditionJpaExport(ruleCondition));
			}
		}
	}

	@JsonIgnore
	@Override
	public Integer getId() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setId(Integer id) {
	}

	@JsonIgnore
	@Override
	public QueueJpa getQueue() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setQueue(QueueJpa queue) {
	}

	public QueueJpaExport getQueueJpaExport() {
		return queueJpaExport;
	}

	public List<RuleConditionJpaExport> getRuleConditionExportList() {
		return ruleConditionExportList;
	}
}
