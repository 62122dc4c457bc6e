/*
 * Holds one branch's details from central's JSON: id, name, time zone id and its named parameters.
 */
package com.raltarel.qp.calendar.rest.client.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The details of one central branch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QPBranchInformation implements Serializable {

	private Integer id;
	private String name;
	private String timeZoneID;
	/**
	 * Starts empty so a response without parameters gives an empty set; QPBranchParameterDTO does
	 * not override equals, so two parameters with the same key both stay in the set.
	 */
	private Set<QPBranchParameterDTO> branchParameters = new HashSet<QPBranchParameterDTO>();

	public QPBranchInformation() {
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

	public String getTimeZoneID() {
		return timeZoneID;
	}

	public void setTimeZoneID(String timeZoneID) {
		this.timeZoneID = timeZoneID;
	}

	public Set<QPBranchParameterDTO> getBranchParameters() {
		return branchParameters;
	}

	public void setBranchParameters(Set<QPBranchParameterDTO> branchParameters) {
		this.branchParameters = branchParameters;
	}
}
