/*
 * Holds one whitelist URL string, serializable through java.io.Serializable.
 */
package com.raltarel.q.administration.shared.domain;

import java.io.Serializable;

public class WidgetWhitelistUI implements Serializable {

	private static final long serialVersionUID = 1L;

	private String whitelistUrl;
	

	public WidgetWhitelistUI() {
		// Starts as an empty string, though the setter accepts null.
		this.whitelistUrl = "";
	}
	
	public String getWhitelistUrl() {
		return whitelistUrl;
	}

	public void setWhitelistUrl(String whitelistUrl) {
		this.whitelistUrl = whitelistUrl;
	}

}
