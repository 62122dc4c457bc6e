/*
 * Carries a snapshot of one queue as a JAXB root element and Serializable bean. It holds the
 * queue's id, name and type, the id and name of its branch, and a set of counters and waiting
 * figures. Nothing is derived here; every count and time is stored as set, and no relation between
 * the figures is checked.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Queue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * The branch id and name are kept on the queue itself, and nothing here keeps them in step
     * with a Branch object.
     */
    private Integer branchId;
    private String branchName;
    /**
     * A free string rather than an enum, so any value is accepted.
     */
    private String queueType;
    /**
     * All counters are boxed Integers: null means the value was never set, and callers must check
     * for null before unboxing.
     */
    private Integer customersWaiting;
    private Integer customersServed;
    /**
     * No unit is fixed here, and the value is whatever the caller stored.
     */
    private Integer waitingTime;
    private Integer estimatedWaitingTime;
    /**
     * Kept apart from waitingTime and estimatedWaitingTime, and none of the three is computed from
     * another.
     */
    private Integer appointmentWaitingTime;
    private Integer openServicePoints;
    private Integer numberOfServedServices;
    /**
     * Stored as given, with no range enforced here.
     */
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

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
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

    public Integer getCustomersServed() {
        return customersServed;
    }

    public void setCustomersServed(Integer customersServed) {
        this.customersServed = customersServed;
    }

    public Integer getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(Integer waitingTime) {
        this.waitingTime = waitingTime;
    }

    public Integer getEstimatedWaitingTime() {
        return estimatedWaitingTime;
    }

    public void setEstimatedWaitingTime(Integer estimatedWaitingTime) {
        this.estimatedWaitingTime = estimatedWaitingTime;
    }

    public Integer getAppointmentWaitingTime() {
        return appointmentWaitingTime;
    }

    public void setAppointmentWaitingTime(Integer appointmentWaitingTime) {
        this.appointmentWaitingTime = appointmentWaitingTime;
    }

    public Integer getOpenServicePoints() {
        return openServicePoints;
    }

    public void setOpenServicePoints(Integer openServicePoints) {
        this.openServicePoints = openServicePoints;
    }

    public Integer getNumberOfServedServices() {
        return numberOfServedServices;
    }

    public void setNumberOfServedServices(Integer numberOfServedServices) {
        this.numberOfServedServices = numberOfServedServices;
    }

    public Integer getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }
}
