/*
 * Holds one key and value pair of a branch's parameters read from central's JSON, with equality
 * left to object identity.
 */
package com.raltarel.qp.calendar.rest.client.model;

import java.io.Serializable;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One named parameter of a central branch, e.g. "label.city".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QPBranchParameterDTO implements Serializable {

	private String key;
	private String value;

	public QPBranchParameterDTO() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
