/*
 * Carries one visit through the visit app: ids of the visit, branch, service and queue, with the
 * branch and service names kept beside their ids, plus the ticket number, a checksum and a delay.
 * It stores values only; it never fills names from ids or checks the checksum.
 */
package com.raltarel.qp.visitapp;

import java.io.Serializable;

/**
 * A visit made through the visit app: its ticket, branch, service and queue.
 */
public class Visit implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so the id is null until one is assigned; the branch, service and queue ids are
     * boxed the same way.
     */
    private Long id;

    private String clientId;

    private Long branchId;

    private String branchName;

    private Long serviceId;

    private String serviceName;

    private Long queueId;

    /**
     * Kept as a string, so any letters or leading zeros in the ticket number survive.
     */
    private String ticketNumber;

    private String checksum;

    /**
     * Boxed, so it is null when no delay is set; the class fixes no unit.
     */
    private Integer delay;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Long getBranchId() {
        return branchId;
    }

    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Long getQueueId() {
        return queueId;
    }

    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }
}
