/*
 * Defines read access to a customer's names, card number and id, plus a named property map that
 * can be read and written.
 */
package com.raltarel.qp.calendar.rest.client.model;

import java.util.Map;

public interface QPCustomer {
	String getFirstName();

	String getLastName();

	String getCardNumber();

	Long getId();

	Object getProperty(String propertyName);

	void setProperty(String propertyName, Object value) throws Exception;

	Map<String, Object> getProperties();
}
