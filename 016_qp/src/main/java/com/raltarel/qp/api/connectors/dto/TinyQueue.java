/*
 * Lightweight queue summary with an id and a name, a queue type kept as free text, a count of
 * waiting customers, a waiting time and a service level. It is filled through setters for JAXB or
 * Java serialization.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TinyQueue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * Free text rather than an enum, so any string is accepted, and comparisons with equals are
     * case-sensitive.
     */
    private String queueType;
    private Integer customersWaiting;
    /**
     * Primitive int, unlike the boxed customer count and service level, so it reads 0 when never
     * set, while those two read null.
     */
    private int waitingTime;
    private Integer serviceLevel;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQueueType() {
        return queueType;
    }

    public void setQueueType(String queueType) {
        this.queueType = queueType;
    }

    public Integer getCustomersWaiting() {
        return customersWaiting;
    }

    public void setCustomersWaiting(Integer customersWaiting) {
        this.customersWaiting = customersWaiting;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public Integer getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }
}
