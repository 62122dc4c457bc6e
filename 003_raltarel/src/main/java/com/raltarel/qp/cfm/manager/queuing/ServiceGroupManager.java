/*
 * Local EJB contract for the service groups of a profile: reading a profile's groups, bulk save
 * and delete, single save and delete checked against an operation profile, and swapping the branch
 * profile DAO; ServiceGroupManagerBean in this package implements it.
 */
package com.raltarel.qp.cfm.manager.queuing;

import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface ServiceGroupManager {

	public List<ServiceGroupJpa> getServiceGroupsForBranchProfile(Integer branchProfileId) throws QException;

	/**
	 * The implementation removes the segmentation rules before the service groups.
	 */
	public void deleteServiceGroups(Set<Integer> serviceGroupIds, Set<Integer> segmentationIds) throws QException;

	void saveServiceGroups(List<ServiceGroupDto> groups, Integer branchProfileId) throws QException;

	public void saveServiceGroup(ServiceGroupDto dtoForSave, Integer operationProfileId) throws QException;

	public void deleteServiceGroup(Integer operationProfileId, Integer serviceGroupId) throws QException;

	public void setBranchProfileDao(BranchProfileDao branchProfileDao);

}
