/*
 * Converts service groups between the server DTO and the UI model, passing the default queue to
 * QueueMapper and segmentation rules to RuleMapper. Loading a group also fills state owned by the
 * caller: each service id goes into allUsedServices, and the default queue and every segmentation
 * queue are registered in the queuing profile's queue list and name set. Saving a group adds the
 * ids of deleted segmentation rules to the caller's set rather than returning them.
 */
package com.raltarel.q.system.server.mapper;

import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.QueuingProfileUI;
import com.raltarel.q.system.shared.domain.cfm.SegmentationRuleUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;
import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.api.domain.QueuingType;
import com.raltarel.qp.api.domain.SegmentationDto;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.api.domain.ServiceGroupDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ServiceGroupMapper {

	private QueueMapper queueMapper = new QueueMapper();
	private RuleMapper ruleMapper = new RuleMapper();

	public ServiceGroupUI dtoToUi(ServiceGroupDto dto, Set<Integer> allUsedServices, QueuingProfileUI queuingProfile) {

		ServiceGroupUI group = new ServiceGroupUI();

		group.setId(dto.getId());

		// Any queuing type other than LINEAR, not just VIRTUAL, is shown as VIRTUAL.
		if (dto.getQueuingType().equals(QueuingType.LINEAR)) {
			group.setQueuingType(ServiceGroupUI.QueuingType.LINEAR);
		} else {
			group.setQueuingType(ServiceGroupUI.QueuingType.VIRTUAL);
		}
		// Sorting order is always set to 1, regardless of the DTO.
		group.setSortingOrder(1);

		for (ServiceDTO serviceDto : dto.getServices()) {

			ServiceListRowUI service = dtoToUi(serviceDto);

			group.getServices().add(service);
			allUsedServices.add(serviceDto.getId());

		}

		QueueUI defaultQueue = queueMapper.dtoToUi(dto.getDefaultQueue());
		// The default queue is registered before the segmentation queues, so it comes ahead of
		// them in the profile's queue list.
		queuingProfile.getAllQueues().add(defaultQueue);
		queuingProfile.getUsedQueueNames().add(defaultQueue.getName());
		group.setDefaultQueue(defaultQueue);

		List<SegmentationRuleUI> segmentations = ruleMapper.segmentationRulesToUi(dto.getSegmentations(), queuingProfile);

		group.setSegmentations(segmentations);

		return group;

	}

	public ServiceGroupDto uitoDto(ServiceGroupUI ui, Set<Integer> segmentationsToDelete) {

		ServiceGroupDto groupDto = new ServiceGroupDto();

		groupDto.setId(ui.getId());

		// Starts as LINEAR and switches only for VIRTUAL, so any other UI type is saved as LINEAR.
		groupDto.setQueuingType(QueuingType.LINEAR);
		if (ui.getQueuingType().equals(ServiceGroupUI.QueuingType.VIRTUAL)) {
			groupDto.setQueuingType(QueuingType.VIRTUAL);
		}

		List<ServiceDTO> services = new ArrayList<>();
		for (ServiceListRowUI service : ui.getServices()) {
			ServiceDTO serviceDto = uiToDto(service);
			services.add(serviceDto);
		}
		groupDto.setServices(services);

		// queue

		QueueDTO defaultQueue = queueMapper.uiToDto(ui.getDefaultQueue());
		groupDto.setDefaultQueue(defaultQueue);

		// segmentations

		List<SegmentationDto> segmentations = ruleMapper.segmentationRulesToDto(ui.getSegmentations(), segmentationsToDelete);
		groupDto.setSegmentations(segmentations);

		return groupDto;
	}

	/**
	 * Carries only the id and the internal name, and other row fields stay unset.
	 */
	private ServiceListRowUI dtoToUi(ServiceDTO dto) {
		ServiceListRowUI service = new ServiceListRowUI();

		service.setId(dto.getId());
		service.setInternalName(dto.getInternalName());

		return service;
	}

	/**
	 * Only the id is sent back, so the group refers to its services without carrying their
	 * details.
	 */
	private ServiceDTO uiToDto(ServiceListRowUI ui) {
		ServiceDTO serviceDto = new ServiceDTO();

		serviceDto.setId(ui.getId());

		return serviceDto;
	}

}
