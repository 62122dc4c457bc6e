/*
 * Copies a QueueAgentActivityJpa's id, activity and timestamp and replaces its agent object with
 * the agent's id. Jackson then emits agentId, while the id and agent getters are hidden by
 * @JsonIgnore.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.agent.QueueAgentActivityJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;

public class QueueAgentActivityJpaExport extends QueueAgentActivityJpa {

	private String agentId;

	public QueueAgentActivityJpaExport() {
	}

	public QueueAgentActivityJpaExport(QueueAgentActivityJpa activity) {
		super.setId(activity.getId());
		super.setActivity(activity.getActivity());
		super.setTimestamp(activity.getTimestamp());
		// The activity's agent must be non-null.
		this.agentId = activity.getAgent().getId();
	}

	public String getAgentId() {
		return agentId;
	}

	@JsonIgnore
	@Override public Integer getId() {
		return super.getId();
	}

	@JsonIgnore
	@Override public QueueAgentJpa getAgent() {
		return super.getAgent();
	}
}
