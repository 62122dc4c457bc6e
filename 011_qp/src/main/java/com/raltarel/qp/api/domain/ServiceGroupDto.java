package com.raltarel.qp.api.domain;

import java.util.List;

/**
 * Services that share one queuing type, default queue and set of segmentations. Unlike the
 * ServiceDTO it holds, this class is not Serializable.
 */
public class ServiceGroupDto {
    public ServiceGroupDto() {
        
    }
    
    private Integer id;
    private QueuingType queuingType;
    private List<ServiceDTO> services;
    private QueueDTO defaultQueue;
    private List<SegmentationDto> segmentations;

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the queuingType
     */
    public QueuingType getQueuingType() {
        return queuingType;
    }

    /**
     * @param queuingType the queuingType to set
     */
    public void setQueuingType(QueuingType queuingType) {
        this.queuingType = queuingType;
    }

    /**
     * @return the services
     */
    public List<ServiceDTO> getServices() {
        // Lists are stored and returned by reference with no copying, and an unset list is null.
        return services;
    }

    /**
     * @param services the services to set
     */
    public void setServices(List<ServiceDTO> services) {
        this.services = services;
    }

    /**
     * @return the defaultQueue
     */
    public QueueDTO getDefaultQueue() {
        return defaultQueue;
    }

    /**
     * @param defaultQueue the defaultQueue to set
     */
    public void setDefaultQueue(QueueDTO defaultQueue) {
        this.defaultQueue = defaultQueue;
    }

    /**
     * @return the segmentations
     */
    public List<SegmentationDto> getSegmentations() {
        return segmentations;
    }

    /**
     * @param segmentations the segmentations to set
     */
    public void setSegmentations(List<SegmentationDto> segmentations) {
        this.segmentations = segmentations;
    }
}
