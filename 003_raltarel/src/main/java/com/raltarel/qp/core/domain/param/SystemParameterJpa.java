/*
 * Maps one row of the system_parameter table: a composite key made of a parameter definition and a
 * profile id, plus a string value. The id it exposes is the definition's id, which the cache uses
 * as its map key.
 */
package com.raltarel.qp.core.domain.param;

import com.raltarel.qp.core.domain.aaa.SystemParameter;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "system_parameter")
public class SystemParameterJpa implements Serializable, SystemParameter {

	@EmbeddedId
	private SystemParameterPK primaryKey = new SystemParameterPK();

	@Column(name = "value")
	private String value;

	public SystemParameterJpa() {
	}

	public SystemParameterJpa(Integer profileId, String value, SystemParameterDefinitionJpa systemParameterDefinition) {
		this.primaryKey.setSystemParameterDefinition(systemParameterDefinition);
		this.primaryKey.setProfileId(profileId);
		this.value = value;
	}

	public SystemParameterPK getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(SystemParameterPK primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public String getValue() {
		// Never returns null: a stored null gives "" and " on " gives "on".
		return StringUtils.trimToEmpty(value);
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getId() {
		// Throws a NullPointerException if no definition has been set.
		return primaryKey.getSystemParameterDefinition().getId();
	}
	
	public Integer getProfileId() {
		return primaryKey.getProfileId();
	}

	public SystemParameterDefinitionJpa getSystemParameterDefinition() {
		return primaryKey.getSystemParameterDefinition();
	}

	public void setSystemParameterDefinition(SystemParameterDefinitionJpa systemParameterDefinition) {
		primaryKey.setSystemParameterDefinition(systemParameterDefinition);
	}
}
