/*
 * Exports a system parameter with its definition reduced to a plain string id and with an agent
 * profile name added. The overridden getters marked @JsonIgnore keep the entity's key, definition
 * object, id and profile id out of Jackson output. The serialized form therefore carries the
 * value, the definition id and the agent profile name.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.domain.param.SystemParameterPK;

public class SystemParameterJpaExport extends SystemParameterJpa {

	public SystemParameterJpaExport() {
		super();
	}

	/**
	 * Copies only the value and the definition's id. The source must have a non-null definition,
	 * or this throws NullPointerException. The agent profile name is not derived here and stays
	 * null until the setter is called.
	 */
	public SystemParameterJpaExport(SystemParameterJpa systemParameter) {
		this.setValue(systemParameter.getValue());
		this.systemParameterDefinitionId = systemParameter.getSystemParameterDefinition().getId();
	}
	
	public void setAgentProfileName(String agentProfileName) {
		this.agentProfileName = agentProfileName;
	}

	public String getAgentProfileName() {
		return this.agentProfileName;
	}
	
	@JsonIgnore
	public SystemParameterPK getPrimaryKey() {
		return super.getPrimaryKey();
	}
	
	@JsonIgnore
	public SystemParameterDefinitionJpa getSystemParameterDefinition() {
		return super.getSystemParameterDefinition();
	}

	@JsonIgnore
	public String getId() {
		return super.getId();
	}
	
	@JsonIgnore
	public Integer getProfileId() {
		return super.getProfileId();
	}
	
	/**
	 * Has a getter but no setter, so Jackson writes this property out but cannot fill it when
	 * reading JSON back into an instance.
	 */
	public String getSystemParameterDefinitionId() {
		return this.systemParameterDefinitionId;
	}

	private String systemParameterDefinitionId;
	private String agentProfileName;

}
