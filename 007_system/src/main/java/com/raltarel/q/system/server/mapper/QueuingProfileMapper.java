/*
 * Maps a queuing profile between its DTO and UI forms. Service groups and work profiles go through
 * their own mappers, which are handed the UI model's shared collections. On the way back to a DTO,
 * items flagged deleted are left out. Those deleted items that already have an id are recorded in
 * the QueuingProfileDataToDeleteDto the caller supplies, which the service group mapper also
 * receives for segmentation rules. populateOptions separately fills the UI's template lookup maps
 * from the option data.
 */
package com.raltarel.q.system.server.mapper;

import com.raltarel.q.system.shared.domain.cfm.QueuingProfileUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;
import com.raltarel.q.system.shared.domain.cfm.rules.ConditionTemplateUI;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleActionUI;
import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.api.domain.WorkProfileDto;
import com.raltarel.qp.cfm.manager.QueuingProfileDto;
import com.raltarel.qp.cfm.manager.QueuingProfileOptionsDto;
import com.raltarel.qp.cfm.manager.queuing.QueuingProfileDataToDeleteDto;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;

import java.util.ArrayList;
import java.util.List;

public class QueuingProfileMapper {

	private ServiceGroupMapper serviceGroupMapper = new ServiceGroupMapper();

	private WorkProfileMapper workProfileMapper = new WorkProfileMapper();
	
	public QueuingProfileUI dtoToUi(QueuingProfileDto dto) {
		QueuingProfileUI ui = new QueuingProfileUI();
		ui.setBranchProfileId(dto.getBranchProfileId());
		// Service Groups
		for(ServiceGroupDto groupDto : dto.getServiceGroups()) {
			// Each group mapper call receives the profile's shared used-services collection and
			// the profile itself, and groups are added in DTO order.
			ServiceGroupUI group = serviceGroupMapper.dtoToUi(groupDto, ui.getAllUsedServices(), ui);
			ui.getServiceGroups().add(group); 
		}		

		for(WorkProfileDto workProfileDto : dto.getWorkProfiles()) {
			WorkProfileUI profile = workProfileMapper.dtoToUi(workProfileDto, ui.getAllQueues());
			ui.getWorkProfiles().add(profile);
			// Each mapped profile's name is also added to the profile's used-names collection.
			ui.getUsedWorkProfileNames().add(profile.getName());
		}
		
		return ui;
	}

	/**
	 * Besides returning the DTO, this fills the caller's dataToDelete as a side effect, so it must
	 * be non-null and its lists must accept additions.
	 */
	public QueuingProfileDto uiToDto(QueuingProfileUI ui, QueuingProfileDataToDeleteDto dataToDelete) {
		QueuingProfileDto toSave = new QueuingProfileDto();
		toSave.setBranchProfileId(ui.getBranchProfileId());
		
		List<ServiceGroupDto> serviceGroups = serviceGroupsToDto(ui.getServiceGroups(), dataToDelete);
		toSave.setServiceGroups(serviceGroups);

		List<WorkProfileDto> workProfiles = workProfilesToDto(ui.getWorkProfiles(), dataToDelete);
		toSave.setWorkProfiles(workProfiles);

		return toSave;
	}

	public void populateOptions(QueuingProfileUI queuingProfile, QueuingProfileOptionsDto options) {
		ConditionTemplateUI cRuleUi;
		
		// Each map is keyed by template id, so a repeated id replaces the earlier entry.
		for (RuleConditionTemplateJpa jpa : options.getSegmentationTemplates()) {
			cRuleUi = new ConditionTemplateUI();
			cRuleUi.setId(jpa.getId());
			cRuleUi.setDescription(jpa.getDescription());
			queuingProfile.getSegmentationRuleCondtionTemplates().put(cRuleUi.getId(), cRuleUi);
		}

		for (RuleConditionTemplateJpa jpa : options.getCallingTemplates()) {
			cRuleUi = new ConditionTemplateUI();
			cRuleUi.setId(jpa.getId());
			cRuleUi.setDescription(jpa.getDescription());
			queuingProfile.getCallingRuleCondtionTemplates().put(cRuleUi.getId(), cRuleUi);
		}
		
		RuleActionUI actionUi;
		for (RuleActionTemplateJpa jpa : options.getCallingActions()) {
			actionUi = new RuleActionUI();
			actionUi.setId(jpa.getId());
			actionUi.setDescription(jpa.getDescription());
			// Only actions whose command text contains "$callOrder.defined" get the show-queues
			// flag; the rest keep the default.
			if (jpa.getCommand().contains("$callOrder.defined")) {
				actionUi.setShowQueues(true);
			}
			queuingProfile.getCallingRuleActionTemplates().put(jpa.getId(), actionUi);
		}
	}
	
	private List<ServiceGroupDto> serviceGroupsToDto(List<ServiceGroupUI> uis, QueuingProfileDataToDeleteDto dataToDelete) {
		List<ServiceGroupDto> serviceGroups = new ArrayList<>();
		for (ServiceGroupUI group : uis) {
			// A deleted group with a null id was never saved, so it is dropped without being
			// recorded for deletion.
			if (group.isDeleted()) {
				if (group.getId() != null) {
					dataToDelete.getServiceGroupsToDelete().add(group.getId());
				}
			} else {
				ServiceGroupDto groupDto = serviceGroupMapper.uitoDto(group, dataToDelete.getSegmentationRulesToDelete());
				serviceGroups.add(groupDto);
			}
		}
		return serviceGroups;
	}
	
	 private List<WorkProfileDto> workProfilesToDto(List<WorkProfileUI> uis, QueuingProfileDataToDeleteDto dataToDelete){
		 List<WorkProfileDto> workProfiles = new ArrayList<>();
		for (WorkProfileUI workProfile : uis) {
			if (workProfile.isDeleted()) {
				if (workProfile.getId() != null) {
					dataToDelete.getWorkProfilesToDelete().add(workProfile.getId());
				}
			} else {
				WorkProfileDto workProfileDto = workProfileMapper.uiToDto(workProfile);
				workProfiles.add(workProfileDto);
			}
		}
		return workProfiles;
	 }
}
