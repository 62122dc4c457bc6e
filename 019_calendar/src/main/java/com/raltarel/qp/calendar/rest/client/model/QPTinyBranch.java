/*
 * Holds the id and name of one branch from central's branch list JSON; anything else in the JSON
 * is dropped.
 */
package com.raltarel.qp.calendar.rest.client.model;

import java.io.Serializable;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A branch as listed by central.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QPTinyBranch implements Serializable {

	private Integer id;
	private String name;

	public QPTinyBranch() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
