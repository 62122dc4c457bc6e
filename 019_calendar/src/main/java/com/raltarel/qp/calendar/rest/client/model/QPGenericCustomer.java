/*
 * Holds a customer in the QPCustomer shape, with fixed fields for ids, names and card number and
 * an open map for everything else; setProperty and getProperty read and write that same map.
 */
package com.raltarel.qp.calendar.rest.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A customer as exchanged with central or the customer DB: names, card number and ids, with every
 * other field in the property map.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QPGenericCustomer implements QPCustomer, Serializable {

	private Long id;
	private String publicId;
	private String firstName;
	private String lastName;
	private String cardNumber;
	/**
	 * Starts empty so setProperty works on a fresh instance; getProperties returns this live map,
	 * so changes made through it show in getProperty, and a null passed to setProperties makes
	 * later setProperty and getProperty calls throw NullPointerException.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public QPGenericCustomer() {
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPublicId() {
		return publicId;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@Override
	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * A repeated name replaces the earlier value.
	 */
	@Override
	public void setProperty(String propertyName, Object value) throws Exception {
		this.properties.put(propertyName, value);
	}

	/**
	 * Marked ignored for Jackson; the properties reach JSON through getProperties instead.
	 */
	@JsonIgnore
	@Override
	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	@Override
	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
