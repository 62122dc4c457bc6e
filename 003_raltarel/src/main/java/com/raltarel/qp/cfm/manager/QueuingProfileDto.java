/*
 * Carries one branch profile's queuing setup, which is its id plus its service group and work
 * profile DTOs. The transformer fills it when the setup is read, and saveQueuingProfile reads it
 * when the setup is written.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.api.domain.WorkProfileDto;

import java.util.List;

public class QueuingProfileDto {

    /**
     * Passed as the owning profile id to both saves in saveQueuingProfile.
     */
    private Integer branchProfileId;
    private List<ServiceGroupDto> serviceGroups;
    private List<WorkProfileDto> workProfiles;

	public Integer getBranchProfileId() {
		return branchProfileId;
	}

	public void setBranchProfileId(Integer branchProfileId) {
		this.branchProfileId = branchProfileId;
	}

	public List<ServiceGroupDto> getServiceGroups() {
		return serviceGroups;
	}

	public void setServiceGroups(List<ServiceGroupDto> serviceGroups) {
		this.serviceGroups = serviceGroups;
	}

	public List<WorkProfileDto> getWorkProfiles() {
		return workProfiles;
	}

	public void setWorkProfiles(List<WorkProfileDto> workProfiles) {
		this.workProfiles = workProfiles;
	}
    
}
