/*
 * Serializable JAXB root element carrying the identifiers of a new visit: ticket number, branch,
 * client, service, queue and visit, plus a checksum. It only holds values, and nothing here
 * computes or verifies the checksum.
 */
package com.raltarel.qp.mobile.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The ticket issued to a mobile client for a new visit.
 */
@XmlRootElement
public class Ticket implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Text rather than a number, so a ticket number keeps any letters or leading zeros it is
     * issued with.
     */
    private String ticketNumber;
    private Long branchId;
    private String clientId;
    private Long serviceId;
    /**
     * Carried next to serviceId, so the ticket alone names its service without another lookup.
     */
    private String serviceName;
    private Long queueId;
    private Long visitId;
    private String checksum;

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public Long getBranchId() {
        return branchId;
    }

    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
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

    public Long getVisitId() {
        return visitId;
    }

    public void setVisitId(Long visitId) {
        this.visitId = visitId;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
