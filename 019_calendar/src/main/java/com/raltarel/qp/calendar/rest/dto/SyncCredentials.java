/*
 * Holds a base URL, user name and password as plain strings for whoever builds the outgoing calls;
 * nothing here checks or encodes them.
 */
package com.raltarel.qp.calendar.rest.dto;

import java.io.Serializable;

/**
 * Credentials and base URL for calling central or the customer DB.
 */
public class SyncCredentials implements Serializable {

	private String orchestraUrl;
	private String username;
	private String password;

	public SyncCredentials() {
	}

	public String getOrchestraUrl() {
		return orchestraUrl;
	}

	public void setOrchestraUrl(String orchestraUrl) {
		this.orchestraUrl = orchestraUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
