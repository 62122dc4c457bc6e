/*
 * Composite primary key of a system parameter: a many-to-one reference to its definition, stored
 * in parameter_definition_id, together with the profile id. Equality and hashing compare the
 * definition id rather than the definition object, so keys that name the same definition and
 * profile are equal.
 */
package com.raltarel.qp.core.domain.param;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Embeddable
public class SystemParameterPK implements Serializable {
	
	@ManyToOne
	@JoinColumn(name = "parameter_definition_id", nullable = false)
	private SystemParameterDefinitionJpa systemParameterDefinition;

	@Column(name = "profile_id")
	private Integer profileId;

	/**
	 * Default constructor for JPA.
	 */
	public SystemParameterPK() {
	}


	public SystemParameterDefinitionJpa getSystemParameterDefinition() {
		return systemParameterDefinition;
	}

	public void setSystemParameterDefinition(SystemParameterDefinitionJpa systemParameterDefinition) {
		this.systemParameterDefinition = systemParameterDefinition;
	}

	public Integer getProfileId() {
		return profileId;
	}

	public void setProfileId(Integer profileId) {
		this.profileId = profileId;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		SystemParameterPK that = (SystemParameterPK) o;

		// Throws a NullPointerException unless this key's definition and profile id, and the other
		// key's definition, are all set.
		if (!systemParameterDefinition.getId().equals(that.getSystemParameterDefinition().getId()))
			return false;
		if (!profileId.equals(that.profileId))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// For example, a definition id with hash h and profile 5 give 31*h + 5, because an Integer
		// hashes to its own value.
		int result = systemParameterDefinition.getId().hashCode();
		result = 31 * result + profileId.hashCode();
		return result;
	}

}
