/*
 * Copies a QueueJpa's name, letters, start, end, service level and type but not its id. It hides
 * the id property from Jackson in both directions, so the export carries no database key.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.QueueJpa;

public class QueueJpaExport extends QueueJpa {

	public QueueJpaExport() {
	}

	public QueueJpaExport(QueueJpa queue) {
		setName(queue.getName());
		setQueueLetters(queue.getQueueLetters());
		setStart(queue.getStart());
		setEnd(queue.getEnd());
		setServiceLevel(queue.getServiceLevel());
		setType(queue.getType());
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
}
