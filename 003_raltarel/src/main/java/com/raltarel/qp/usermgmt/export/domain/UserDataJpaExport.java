/*
 * Exports a user data definition's parameter key, validation pattern and view index from any
 * UserData. The list of values is hidden, so definitions are written without their per-user
 * values.
 */
package com.raltarel.qp.usermgmt.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.aaa.UserData;
import com.raltarel.qp.core.domain.aaa.UserDataJpa;
import com.raltarel.qp.core.domain.aaa.UserDataValueJpa;

import java.util.List;

@SuppressWarnings("serial")
public class UserDataJpaExport extends UserDataJpa {

	public UserDataJpaExport() {
	}

	public UserDataJpaExport(UserData userData) {
		super.setParameterKey(userData.getParameterKey());
		super.setValidationPattern(userData.getValidationPattern());
		super.setViewIndex(userData.getViewIndex());
	}

	@JsonIgnore
	@Override
	public List<UserDataValueJpa> getUserDataValues() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setUserDataValues(List<UserDataValueJpa> userDataValues) {
	}
}
