/*
 * Represents a QueueRuleSortingJpa for export by its queue order plus the referenced queue's name
 * and type, in place of the QueueJpa and CallingRuleJpa objects. Those objects are hidden from
 * Jackson along with the id. The copy constructor reads the name and type from the source's queue,
 * which therefore must be non-null.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingJpa;

public class QueueRuleSortingJpaExport extends QueueRuleSortingJpa {

	private String queueName;
	private QueueType queueType;

	/**
	 * Defaults queueType to QUEUE, so an instance filled through setters without a type still has
	 * one. The copy constructor instead takes the type from the source queue and leaves it null if
	 * that queue has none.
	 */
	public QueueRuleSortingJpaExport() {
		this.queueType = QueueType.QUEUE;
	}

	public QueueRuleSortingJpaExport(QueueRuleSortingJpa queueRuleSorting) {
		setQueueOrder(queueRuleSorting.getQueueOrder());
		setQueueName(queueRuleSorting.getQueue().getName());
		setQueueType(queueRuleSorting.getQueue().getType());
	}

	@JsonIgnore
	@Override
	public Integer getId() {
		return super.getId();
	}

	@JsonIgnore
	@Override
	public void setId(Integer id) {
		super.setId(id);
	}

	@JsonIgnore
	@Override
	public QueueJpa getQueue() {
		return super.getQueue();
	}

	@JsonIgnore
	@Override
	public void setQueue(QueueJpa queue) {
		super.setQueue(queue);
	}

	@JsonIgnore
	@Override
	public CallingRuleJpa getRule() {
		return super.getRule();
	}

	@JsonIgnore
	@Override
	public void setRule(CallingRuleJpa rule) {
		super.setRule(rule);
	}

	@Override
	public Integer getQueueOrder() {
		return super.getQueueOrder();
	}

	@Override
	public void setQueueOrder(Integer queueOrder) {
		super.setQueueOrder(queueOrder);
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public QueueType getQueueType() {
		return queueType;
	}

	public void setQueueType(QueueType queueType) {
		this.queueType = queueType;
	}
}
