/*
 * Converts a service group entity into its transfer object. The id and queuing type are copied
 * directly, and each service is reduced to its id, internal name and mobile flag. The default
 * queue goes through QueueTransformer and each segmentation through RuleTransformer. This class
 * has no conversion in the reverse direction.
 */
package com.raltarel.qp.cfm.manager.transform;

import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.api.domain.SegmentationDto;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;

import java.util.ArrayList;
import java.util.List;

public class ServiceGroupTransformer {

    private QueueTransformer queueTransformer;
    private RuleTransformer ruleTransformer;

    /**
     * Each instance creates its own helpers, and the RuleTransformer in turn creates its own
     * QueueTransformer.
     */
    public ServiceGroupTransformer() {
        queueTransformer = new QueueTransformer();
        ruleTransformer = new RuleTransformer();
    }

    public ServiceGroupDto jpaToDto(ServiceGroupJpa jpa) {
        ServiceGroupDto dto = new ServiceGroupDto();

        dto.setId(jpa.getId());
        dto.setQueuingType(jpa.getQueuingType());

        List<ServiceDTO> serviceDtos = jpaServicesToDto(jpa.getServices());
        dto.setServices(serviceDtos);

        // The default queue is converted without a null check, so a group without one fails with
        // NullPointerException.
        QueueDTO defaultQueueDto = queueTransformer.jpaToDto(jpa.getDefaultQueue());
        dto.setDefaultQueue(defaultQueueDto);

        List<SegmentationDto> segmentations = new ArrayList<>();
        for (SegmentationRuleJpa segmentationJpa : jpa.getSegmentations()) {
            SegmentationDto segmentationDto = ruleTransformer.segmentationRuleJpaToDto(segmentationJpa);
            segmentations.add(segmentationDto);
        }
        dto.setSegmentations(segmentations);

        return dto;
    }

    /**
     * Copies only three fields per service. An empty list gives an empty result, and a null list
     * throws NullPointerException.
     */
    private List<ServiceDTO> jpaServicesToDto(List<ServiceJpa> jpas) {
        List<ServiceDTO> serviceDtos = new ArrayList<>();
        for (ServiceJpa serviceJpa : jpas) {
            ServiceDTO serviceDto = new ServiceDTO();
            serviceDto.setId(serviceJpa.getId());
            serviceDto.setInternalName(serviceJpa.getInternalName());
            serviceDto.setMobileEnabled(serviceJpa.getMobileEnabled());
            serviceDtos.add(serviceDto);
        }

        return serviceDtos;
    }

}
