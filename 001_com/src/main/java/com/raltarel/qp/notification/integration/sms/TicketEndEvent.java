/*
 * Mutable holder for the data of one ticket-end event, with the same sixteen fields as the
 * creation event minus the service level. Each field has only a plain setter and getter, and
 * nothing validates, converts or links values. Unset fields read back as 0 or null.
 */
package com.raltarel.qp.notification.integration.sms;

/**
 * Built with the implicit no-argument constructor and then filled through setters. No equality
 * methods are defined, so two events with equal fields are still different objects under equals.
 */
public class TicketEndEvent {
    private String entryPointName;
    private int branchId;
    private String branchName;
    /**
     * The time is a String copied as is; its format is whatever the producer supplies.
     */
    private String eventTime;
    private int queueId;
    private String ticketNumber;
    private int serviceId;
    /**
     * This long id and the int entry point id below are stored separately; neither setter updates
     * the other.
     */
    private long entryPointIdLong;
    private int entryPointId;
    private String queueName;
    private int serviceOrigId;
    private String eventName;
    private String externalServiceName;
    private int visitId;
    /**
     * Nothing requires the phone number or the email to be set; an unset one reads back as null.
     */
    private String phoneNumber;
    private String email;

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public int getBranchId() {
        return branchId;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getBranchName() {
        return branchName;
    }

    /**
     * Visit id is a plain int, so an unset visit and visit 0 cannot be told apart.
     */
    public void setVisitId(int visitId) {
        this.visitId = visitId;
    }

    public int getVisitId() {
        return visitId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setEntryPointName(String entryPointName) {
        this.entryPointName = entryPointName;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void setEntryPointIdLong(long entryPointIdLong) {
        this.entryPointIdLong = entryPointIdLong;
    }

    public void setEntryPointId(int entryPointId) {
        this.entryPointId = entryPointId;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setServiceOrigId(int serviceOrigId) {
        this.serviceOrigId = serviceOrigId;
    }

    public void setExternalServiceName(String externalServiceName) {
        this.externalServiceName = externalServiceName;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getEntryPointName() {
        return entryPointName;
    }

    public int getQueueId() {
        return queueId;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public int getServiceId() {
        return serviceId;
    }

    public long getEntryPointIdLong() {
        return entryPointIdLong;
    }

    public int getEntryPointId() {
        return entryPointId;
    }

    public String getQueueName() {
        return queueName;
    }

    public int getServiceOrigId() {
        return serviceOrigId;
    }

    public String getExternalServiceName() {
        return externalServiceName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
