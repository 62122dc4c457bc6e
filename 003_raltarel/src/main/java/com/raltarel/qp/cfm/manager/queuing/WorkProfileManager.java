/*
 * Local EJB contract for work profiles that belong to a branch profile. It covers reading them as
 * entities or DTOs, bulk save and delete by id, a single save that returns a DTO, and a single
 * delete scoped to a branch profile. It also looks up what references a work profile and lists all
 * rule action templates.
 */
package com.raltarel.qp.cfm.manager.queuing;

import com.raltarel.qp.api.domain.WorkProfileDto;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface WorkProfileManager {

	public List<WorkProfileJpa> getWorkProfilesForBranchProfile(Integer branchProfileId) throws QException;

	List<WorkProfileDto> getWorkProfileDtosForBranchProfile(Integer branchProfileId) throws QException;

	public void deleteWorkProfiles(Set<Integer> workProfileIds) throws QException;

	public void saveWorkProfiles(List<WorkProfileDto> workProfiles, Integer branchProfileId) throws QException;

	public CFMEntityReferencesDTO getParameterReferences(Integer workProfileId) throws QException;

	public WorkProfileDto saveWorkProfile(WorkProfileDto dtoForSave, Integer branchProfileId) throws QException;

	/**
	 * Takes the branch profile id first, the same argument order as deleteServiceGroup.
	 */
	public void deleteWorkProfile(Integer branchProfileId, Integer workProfileId) throws QException;

	List<RuleActionTemplateJpa> getAllActionTemplates() throws QException;

}
