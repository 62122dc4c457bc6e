/*
 * Groups the bookable service groups of one branch under that branch's public id and name for a
 * client response.
 */
package com.raltarel.qp.calendar.rest.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The service groups of one branch.
 */
public class BranchServiceGroupsDTO implements Serializable {

	private String branchPublicId;
	private String branchName;
	/**
	 * Starts empty, so an instance with no groups serialises an empty list rather than null.
	 */
	private List<ServiceGroupDTO> serviceGroups = new ArrayList<ServiceGroupDTO>();

	public BranchServiceGroupsDTO() {
	}

	/**
	 * Sets only the branch fields; serviceGroups keeps its empty list for the caller to fill.
	 */
	public BranchServiceGroupsDTO(String branchPublicId, String branchName) {
		this.branchPublicId = branchPublicId;
		this.branchName = branchName;
	}

	public String getBranchPublicId() {
		return branchPublicId;
	}

	public void setBranchPublicId(String branchPublicId) {
		this.branchPublicId = branchPublicId;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public List<ServiceGroupDTO> getServiceGroups() {
		return serviceGroups;
	}

	public void setServiceGroups(List<ServiceGroupDTO> serviceGroups) {
		this.serviceGroups = serviceGroups;
	}
}
