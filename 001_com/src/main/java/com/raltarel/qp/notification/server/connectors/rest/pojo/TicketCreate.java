/*
 * Mutable holder for the details of one ticket-creation event: branch, queue, service, entry
 * point, visit, event name and time, plus a phone number. Each field has a plain getter and setter
 * with no validation or conversion. Unset numbers therefore read as 0 and unset strings as null.
 * No field is derived from another, so a caller must fill each one it needs.
 */
package com.raltarel.qp.notification.server.connectors.rest.pojo;

public class TicketCreate {
	private String entryPointName;
	private int branchId;
    private String branchName;
    /**
     * Event time is kept as text exactly as set; no parsing or format is enforced here.
     */
    private String eventTime;
    private int queueId;
    private String ticket;
    /**
     * service is an int of its own, separate from serviceOrigId and serviceExtName; no setter
     * keeps these three in step.
     */
    private int service;
    /**
     * entryPointIdLong and entryPointId are independent fields, so setting one leaves the other
     * unchanged. A caller that fills both must keep them consistent.
     */
    private long entryPointIdLong;
    private int entryPointId;
    private String queueName;
    private int serviceOrigId;
    private String eventName;
    private String serviceExtName;
    private int visitId;
    /**
     * The phone number is stored as a free string with no format check.
     */
    private String phoneNumber;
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
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
    public void setService(int service) {
        this.service = service;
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
    public void setServiceExtName(String serviceExtName) {
        this.serviceExtName = serviceExtName;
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
	public String getTicket() {
		return ticket;
	}
	public int getService() {
		return service;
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
	public String getServiceExtName() {
		return serviceExtName;
	}
}
