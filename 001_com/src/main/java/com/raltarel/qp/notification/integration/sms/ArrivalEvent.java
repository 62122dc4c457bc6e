/*
 * Holds the fields of one arrival event as plain mutable state, with a getter and a setter for
 * each field and no method doing more than store or return a value. Nothing checks that the fields
 * agree with each other or with the raw event text kept in fullEventString. There is no
 * validation, so any value, including null strings and negative numbers, is stored as given and
 * returned unchanged, and the fields keep Java defaults until a setter is called.
 */
package com.raltarel.qp.notification.integration.sms;

public class ArrivalEvent {

    /**
     * Numeric IDs start at 0 until set, so an unset ID reads the same as ID 0.
     */
    private int branchId;
    private String branchName;
    private int visitId;
    private String eventName;
    private String phoneNumber;
    /**
     * Kept as the text given to setEventTime and never parsed here, so any format passes through
     * unchanged.
     */
    private String eventTime;
    private String entryPointName;
    private int queueId;
    private String queueName;
    private String externalServiceName;
    private String ticketNumber;
    private int serviceId;
    /**
     * entryPointIdLong and entryPointId are independent fields: setting one leaves the other as it
     * was.
     */
    private long entryPointIdLong;
    private int entryPointId;
    private int serviceOrigId;
    /**
     * Starts at -1 rather than 0 like the other IDs, so -1 marks that no appointment ID has been
     * set.
     */
    private int appointmentId = -1;
    private boolean transfer;
    /**
     * Stored as one string; no splitting or parsing is done here.
     */
    private String parameters;
    /**
     * Holds the whole event as text next to the separate fields; the two are set independently.
     */
    private String fullEventString;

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

    public void setEntryPointIdLong(long entryPointId) {
        this.entryPointIdLong = entryPointId;
    }

    public void setEntryPointId(int entryPointId) {
        this.entryPointId = entryPointId;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * The parameter name differs from the field, but the value goes to serviceOrigId.
     */
    public void setServiceOrigId(int serviceOrgId) {
        this.serviceOrigId = serviceOrgId;
    }

    public void setExternalServiceName(String externalServiceName) {
        this.externalServiceName = externalServiceName;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public void setFullEventString(String eventString) {
        this.fullEventString = eventString;
    }

    public String getEventName() {
        return this.eventName;
    }

    public String getEventTime() {
        return this.eventTime;
    }

    public String getEntryPointName() {
        return this.entryPointName;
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

    public long getEntryPointIdLong() {
        return this.entryPointIdLong;
    }

    public int getEntryPointId() {
        return this.entryPointId;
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

    public void setAppointmentId(int appointmentId) {
        this.appointmentId = appointmentId;
    }

    public int getAppointmentId() {
        return this.appointmentId;
    }

    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }

    /**
     * Boolean getter named with get rather than is; it returns false until setTransfer(true) is
     * called.
     */
    public boolean getTransfer() {
        return this.transfer;
    }

    public String getParameters() {
        return this.parameters;
    }

    public String getFullEventString() {
        return this.fullEventString;
    }
}
