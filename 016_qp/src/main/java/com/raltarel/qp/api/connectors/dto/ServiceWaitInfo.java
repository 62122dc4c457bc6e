/*
 * Carries wait figures for one service: its id, name and description, plus how many customers wait
 * in the default queue and for how long. Besides the no-argument bean constructor used for JAXB
 * and setter-based filling, a copy constructor builds a new instance from an existing one.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceWaitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer serviceId;
    private String serviceName;
    private String description;
    private Integer customersWaitingInDefaultQueue;
    private Integer waitingTimeInDefaultQueue;

    public ServiceWaitInfo() {
    }

    /**
     * Copies the public wait information only, leaving out what subclasses add.
     */
    public ServiceWaitInfo(ServiceWaitInfo other) {
        // Copies field by field straight from the other instance. All copied fields are Integer or
        // String, which are immutable, so sharing the references cannot let one copy change the
        // other. A null argument throws NullPointerException here.
        this.serviceId = other.serviceId;
        this.serviceName = other.serviceName;
        this.description = other.description;
        this.customersWaitingInDefaultQueue = other.customersWaitingInDefaultQueue;
        this.waitingTimeInDefaultQueue = other.waitingTimeInDefaultQueue;
    }

    public Integer getServiceId() {
        return serviceId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getCustomersWaitingInDefaultQueue() {
        return customersWaitingInDefaultQueue;
    }

    public void setCustomersWaitingInDefaultQueue(Integer customersWaitingInDefaultQueue) {
        this.customersWaitingInDefaultQueue = customersWaitingInDefaultQueue;
    }

    public Integer getWaitingTimeInDefaultQueue() {
        return waitingTimeInDefaultQueue;
    }

    public void setWaitingTimeInDefaultQueue(Integer waitingTimeInDefaultQueue) {
        this.waitingTimeInDefaultQueue = waitingTimeInDefaultQueue;
    }
}
