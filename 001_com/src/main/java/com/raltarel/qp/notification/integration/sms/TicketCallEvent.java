/*
 * Mutable data holder for one ticket-call event. It carries the visit, branch, queue, service and
 * service point ids, the branch, queue, service point and external service names, and the ticket
 * number, phone number, event name and event time. Every field has a plain getter and setter with
 * no checks or conversion, so int and long fields that were never set read as 0, and such strings
 * read as null.
 */
package com.raltarel.qp.notification.integration.sms;

public class TicketCallEvent {

    private int visitId;
    private int branchId;
    private int queueId;
    /**
     * A long copy of the service point id, kept next to the int servicePointId; the two setters
     * are independent and nothing keeps the values equal.
     */
    private long servicePointIdLong;
    private int servicePointId;
    private int serviceId;
    /**
     * Kept apart from serviceId, with its own setter; nothing in this class links the two values.
     */
    private int serviceOrigId;
    private String eventName;
    private String servicePointName;
    private String externalServiceName;
    /**
     * Stored as the string it was given; this class neither parses nor formats it.
     */
    private String eventTime;
    private String queueName;
    private String ticketNumber;
    private String branchName;
    /**
     * Stored as given, with no formatting or validation of the number.
     */
    private String phoneNumber;

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public int getBranchId() {
        return this.branchId;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getBranchName() {
        return this.branchName;
    }

    public void setVisitId(int visitId) {
        this.visitId = visitId;
    }

    public int getVisitId() {
        return this.visitId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setServicePointName(String servicePointName) {
        this.servicePointName = servicePointName;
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

    public void setServicePointIdLong(long servicePointIdLong) {
        this.servicePointIdLong = servicePointIdLong;
    }

    public void setServicePointId(int servicePointId) {
        this.servicePointId = servicePointId;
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
        return this.eventName;
    }

    public String getEventTime() {
        return this.eventTime;
    }

    public String getServicePointName() {
        return this.servicePointName;
    }

    public int getQueueId() {
        return this.queueId;
    }

    public String getTicketNumber() {
        return this.ticketNumber;
    }

    public int getServiceId() {
        return this.serviceId;
    }

    public long getServicePointIdLong() {
        return this.servicePointIdLong;
    }

    public int getServicePointId() {
        return this.servicePointId;
    }

    public String getQueueName() {
        return this.queueName;
    }

    public int getServiceOrigId() {
        return this.serviceOrigId;
    }

    public String getExternalServiceName() {
        return this.externalServiceName;
    }
}
