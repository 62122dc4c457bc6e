/*
 * Converts a branch profile's service group and work profile entities into DTOs and wraps them,
 * with the profile id, in a QueuingProfileDto. Each list is converted element by element by a
 * dedicated sub-transformer, keeping input order. Only the work profile path receives the rule
 * sorting DAO and can throw QException.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.api.domain.WorkProfileDto;
import com.raltarel.qp.cfm.manager.transform.ServiceGroupTransformer;
import com.raltarel.qp.cfm.manager.transform.WorkProfileTransformer;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingDao;
import com.raltarel.qp.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

public class QueuingProfileTransformer {
	
    /**
     * Both sub-transformers are created once per instance and reused for every element and every
     * call.
     */
    private ServiceGroupTransformer serviceGroupTransformer = new ServiceGroupTransformer();
    private WorkProfileTransformer workProfileTransformer = new WorkProfileTransformer();
    
	public QueuingProfileDto createQueuingProfileDto(Integer branchProfileId, List<ServiceGroupJpa> serviceGroups,
                                                     List<WorkProfileJpa> workProfiles,
                                                     QueueRuleSortingDao queueRuleSortingDao) throws QException {
		QueuingProfileDto queuingProile = new QueuingProfileDto();
		queuingProile.setBranchProfileId(branchProfileId);
		List<ServiceGroupDto> transformedServiceGroups = serviceGroupsJpaToDto(serviceGroups);
		queuingProile.setServiceGroups(transformedServiceGroups);
		List<WorkProfileDto> transformedWorkProfiles = workProfilesJpaToDto(workProfiles, queueRuleSortingDao);
		queuingProile.setWorkProfiles(transformedWorkProfiles);
		return queuingProile;
	}
	
	/**
	 * Public, unlike the work profile conversion, and needs no DAO. An empty input yields an empty
	 * list, and a null one throws when iterated.
	 */
	public List<ServiceGroupDto> serviceGroupsJpaToDto(List<ServiceGroupJpa> serviceGroups) {
		List<ServiceGroupDto> serviceGroupDtos = new ArrayList<ServiceGroupDto>();
		for (ServiceGroupJpa groupJpa : serviceGroups) {
			ServiceGroupDto groupDto = serviceGroupTransformer.jpaToDto(groupJpa);
			serviceGroupDtos.add(groupDto);
		}
		return serviceGroupDtos;
	}
	
	private List<WorkProfileDto> workProfilesJpaToDto(List<WorkProfileJpa> workProfiles,
                                                      QueueRuleSortingDao queueRuleSortingDao) throws QException {
		List<WorkProfileDto> dtos = new ArrayList<WorkProfileDto>();
		for (WorkProfileJpa jpa : workProfiles) {
			// The DAO is passed through unchanged so the work profile transformer can use it for
			// each profile.
			WorkProfileDto dto = workProfileTransformer.jpaToDto(jpa, queueRuleSortingDao);
			dtos.add(dto);
		}
		return dtos;
	}
}
