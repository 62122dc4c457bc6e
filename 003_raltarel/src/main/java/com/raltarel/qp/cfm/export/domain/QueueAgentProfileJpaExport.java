/*
 * Copies a QueueAgentProfileJpa's name, folder name and valid flag for export. The id and both
 * agent sets still delegate to the base class for Java callers but are hidden from Jackson, so
 * agent back-references do not appear in the JSON.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;

import java.util.Set;

public class QueueAgentProfileJpaExport extends QueueAgentProfileJpa {

	public QueueAgentProfileJpaExport() {
	}

	public QueueAgentProfileJpaExport(QueueAgentProfileJpa profile) {
		setName(profile.getName());
		setFolderName(profile.getFolderName());
		setValid(profile.isValid());
	}

	@JsonIgnore
	@Override public Integer getId() {
		return super.getId();
	}

	@JsonIgnore
	@Override public Set<QueueAgentJpa> getUsingAgents() {
		return super.getUsingAgents();
	}

	@JsonIgnore
	@Override public Set<QueueAgentJpa> getPreparedAgents() {
		return super.getPreparedAgents();
	}
}
