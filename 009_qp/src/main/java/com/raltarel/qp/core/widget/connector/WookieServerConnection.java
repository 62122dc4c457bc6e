/*
 * Holds the base URL, API key and shared data key used for calls to one widget server; only the
 * shared data key can change after construction.
 */
package com.raltarel.qp.core.widget.connector;

/**
 * Address, API key and shared data key used for calls to one Wookie server.
 */
public class WookieServerConnection {

	private final String url;
	private final String apiKey;
	/**
	 * Not final: setSharedDataKey switches which shared data later instance and participant
	 * requests use.
	 */
	private String sharedDataKey;

	public WookieServerConnection(String url, String apiKey, String sharedDataKey) {
		this.url = url;
		this.apiKey = apiKey;
		this.sharedDataKey = sharedDataKey;
	}

	public String getURL() {
		return url;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getSharedDataKey() {
		return sharedDataKey;
	}

	public void setSharedDataKey(String sharedDataKey) {
		this.sharedDataKey = sharedDataKey;
	}
}
