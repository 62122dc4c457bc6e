package com.raltarel.qp.notification.integration.sms.util;

// Define the interface for the splicer
public interface Splicer {
	void setSourceText(String source);
	/**
	 * Returns the text with each {{field||backup}} marker replaced by its value.
	 */
	String replaceAll(String targetText );

}
