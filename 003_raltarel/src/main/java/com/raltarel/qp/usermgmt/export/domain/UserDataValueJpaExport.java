/*
 * Holds one user data value for export. It identifies the owning user by username and the
 * definition by parameter key, instead of by object references. The constructor copies those two
 * strings and the value. The overrides hide the id, the user and the user data object from JSON.
 */
package com.raltarel.qp.usermgmt.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserData;
import com.raltarel.qp.core.domain.aaa.UserDataValueJpa;

/**
 * Provides a class that can be exported to user-data file
 *
 */

@SuppressWarnings("serial")
public class UserDataValueJpaExport extends UserDataValueJpa {

	private String userName;

	private String userDataParameterKey;

	public UserDataValueJpaExport() {
	}

	public UserDataValueJpaExport(UserDataValueJpa userDataValue) {
		// The source's user and user data must both be non-null; if either is missing, a
		// NullPointerException is thrown here.
		this.userName = userDataValue.getUser().getUsername();
		this.userDataParameterKey = userDataValue.getUserData().getParameterKey();
		super.setValue(userDataValue.getValue());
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
	public SystemUserJpa getUser() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setUser(SystemUserJpa user) {
	}

	@JsonIgnore
	@Override
	public UserData getUserData() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setUserData(UserData userData) {
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserDataParameterKey() {
		return userDataParameterKey;
	}

	public void setUserDataParameterKey(String userDataParameterKey) {
		this.userDataParameterKey = userDataParameterKey;
	}
}
