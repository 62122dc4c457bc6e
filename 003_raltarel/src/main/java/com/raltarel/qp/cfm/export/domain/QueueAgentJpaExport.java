/*
 * Builds an export copy of a QueueAgentJpa that replaces the current and prepared profile objects
 * with their names. The constructor copies the id, name, state, version, connect/disconnect and
 * prepared-state fields into the base class. The @JsonIgnore overrides then keep the four
 * connect/disconnect strings, the branches, both profiles and the prepared-profile state out of
 * the serialised output. The two version strings are not hidden.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;

import java.util.List;

public class QueueAgentJpaExport extends QueueAgentJpa {

	private static final long serialVersionUID = 1L;
	private String preparedProfileName, currentProfileName;

	public QueueAgentJpaExport() {
	}

	public QueueAgentJpaExport(QueueAgentJpa queueAgentJpa) {
		super.setId(queueAgentJpa.getId());
		super.setName(queueAgentJpa.getName());
		super.setAgentState(queueAgentJpa.getAgentState());
		super.setJiqlVersion(queueAgentJpa.getJiqlVersion());
		super.setJiqlConnect(queueAgentJpa.getJiqlConnect());
		super.setJiqlDisconnect(queueAgentJpa.getJiqlDisconnect());
		super.setDaemonVersion(queueAgentJpa.getDaemonVersion());
		super.setDaemonConnect(queueAgentJpa.getDaemonConnect());
		super.setDaemonDisconnect(queueAgentJpa.getDaemonDisconnect());
		super.setPreparedProfileState(queueAgentJpa.getPreparedProfileState());
		// Either profile may be absent; the matching name field then stays null instead of the
		// constructor failing.
		if(queueAgentJpa.getPreparedProfile()!=null) {
			this.preparedProfileName = queueAgentJpa.getPreparedProfile().getName();
		}
		if(queueAgentJpa.getCurrentProfile()!=null) {
			this.currentProfileName = queueAgentJpa.getCurrentProfile().getName();
		}
	}

	public String getPreparedProfileName() {
		return preparedProfileName;
	}

	public String getCurrentProfileName() {
		return currentProfileName;
	}

	@JsonIgnore
	@Override public List<BranchJpa> getBranches() {
		return null;
	}

	@JsonIgnore
	@Override public void setBranches(List<BranchJpa> branches) {
	}

	/**
	 * Returns null even when the source agent had a current profile; the profile is exposed only
	 * through getCurrentProfileName.
	 */
	@JsonIgnore
	@Override public QueueAgentProfileJpa getCurrentProfile() {
		return null;
	}

	@JsonIgnore
	@Override public QueueAgentProfileJpa getPreparedProfile() {
		return null;
	}

	/**
	 * Returns null regardless of the state the constructor copied into the base class.
	 */
	@JsonIgnore
	@Override public AgentProfileState getPreparedProfileState() {
		return null;
	}

	@JsonIgnore
	@Override public String getDaemonDisconnect() {
		return super.getDaemonDisconnect();
	}

	@JsonIgnore
	@Override public String getDaemonConnect() {
		return super.getDaemonConnect();
	}

	@JsonIgnore
	@Override public String getJiqlDisconnect() {
		return super.getJiqlDisconnect();
	}

	@JsonIgnore
	@Override public String getJiqlConnect() {
		return super.getJiqlConnect();
	}
}
