package com.raltarel.qp.jiql.core.mi;

import java.io.Serializable;

/**
 * Class for storing intermediate state of visits for the Management Information service.
 */
public class MIVisit implements Serializable {

	/** ID for Visit. */
	private Long visitId;
	
	/** ID of branch. */
	private Integer branchId;
	
	/** ID of service. */
	private Integer serviceId;
	
	/** Queue ID. */
	private Long queueId;
	
	/** The time that the visit was created. */
	private String createdTime;
	
	/** The time that the visit was called for service. */
	private String calledTime;
	
	/** The time when the visit was first called. */
	private String firstCallTime;
	
	/** The time when this visit was ended. */
	private String endTime;
	
	/** The ticket number for the visit. */
	private String ticketNumber;
	
	/** The name of the service for which this visit is waiting. */
	private String serviceName;
	
	/** The IDs of the customers. */
	private String customerIds;
	
	/** The names of the customers. */
	private String customerNames;
	
	/** Indicates if this is a pool visit. */
	private Boolean inPool = false;
	
	/** The time that the appointment, if any, starts. */
	private String appointmentStartTime;

	/** Indicates whether this visit has been called. Once set to true, it will not change. */
	private Boolean hasBeenCalled = false;
	
	/** The delay after the start time of the appointment. */
	private Integer delay = 0;
	/**
	 * Set only through setDelayStartTime; both constructors leave it null.
	 */
	private String delayStartTime;

	/**
	 * Leaves IDs and times null, inPool and hasBeenCalled false, and delay 0.
	 */
	public MIVisit() {
	}
	
	/**
	 * calledTime, firstCallTime, endTime, delayStartTime and hasBeenCalled keep their defaults and
	 * must be set separately. inPool and delay may be passed as null, and their getters read null
	 * as false and 0.
	 */
	public MIVisit(
			Long visitId, 
			Integer branchId, 
			Integer serviceId, 
			Long queueId, 
			String createdTime, 
			String ticketNumber,
			String serviceName,
			String customerIds,
			String customerNames,
			Boolean inPool,
			String appointmentStartTime,
			Integer delay) {
		this.visitId = visitId;
		this.branchId = branchId;
		this.serviceId = serviceId;
		this.queueId = queueId;
		this.createdTime = createdTime;
		this.ticketNumber = ticketNumber;
		this.serviceName = serviceName;
		this.customerIds = customerIds;
		this.customerNames = customerNames;
		this.inPool = inPool;
		this.appointmentStartTime = appointmentStartTime;
		this.delay = delay;
	}

	/**
	 * @return the visitId
	 */
	public Long getVisitId() {
		return visitId;
	}

	/**
	 * @param visitId the visitId to set
	 */
	public void setVisitId(Long visitId) {
		this.visitId = visitId;
	}

	/**
	 * @return the branchId
	 */
	public Integer getBranchId() {
		return branchId;
	}

	/**
	 * @param branchId the branchId to set
	 */
	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	/**
	 * @return the serviceId
	 */
	public Integer getServiceId() {
		return serviceId;
	}

	/**
	 * @param serviceId the serviceId to set
	 */
	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	public Long getQueueId() {
		return queueId;
	}

	public void setQueueId(Long queueId) {
		this.queueId = queueId;
	}

	/**
	 * @return the createdTime
	 */
	public String getCreatedTime() {
		return createdTime;
	}

	/**
	 * @param createdTime the createdTime to set
	 */
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * @return the calledTime
	 */
	public String getCalledTime() {
		return calledTime;
	}

	/**
	 * @param calledTime the calledTime to set
	 */
	public void setCalledTime(String calledTime) {
		this.calledTime = calledTime;
	}
	/**
	 * @return the endTime
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	/**
	 * @return the ticketNumber
	 */
	public String getTicketNumber() {
		return ticketNumber;
	}

	/**
	 * @param ticketNumber the ticketNumber to set
	 */
	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the customerIds
	 */
	public String getCustomerIds() {
		return customerIds;
	}

	/**
	 * @param customerIds the customerIds to set
	 */
	public void setCustomerIds(String customerIds) {
		this.customerIds = customerIds;
	}

	/**
	 * @return the customerNames
	 */
	public String getCustomerNames() {
		return customerNames;
	}

	/**
	 * @param customerNames the customerNames to set
	 */
	public void setCustomerNames(String customerNames) {
		this.customerNames = customerNames;
	}
	
	/**
	 * Reads null as false, so callers can unbox the result.
	 */
	public Boolean getInPool() {
		if (inPool == null) return false;
		else return inPool;
	}
	
	public void setInPool(Boolean inPool) {
		this.inPool = inPool;
	}
	
	public String getAppointmentStartTime() {
		return appointmentStartTime;
	}

	public void setAppointmentStartTime(String appointmentStartTime) {
		this.appointmentStartTime = appointmentStartTime;
	}

	/**
	 * Never null, since it starts false and the setter rejects null.
	 */
	public Boolean getHasBeenCalled() {
		return hasBeenCalled;
	}

	/**
	 * Passing null throws NullPointerException on unboxing, not IllegalArgumentException.
	 */
	public void setHasBeenCalled(Boolean hasBeenCalled) {
		// Don't allow setting of hasBeenCalled to false. Once a visit has been called, the status of "hasBeenCalled"
		// cannot be changed
		if (!hasBeenCalled) throw new IllegalArgumentException("Cannot set the MIVisit hasBeenCalled to false. Only true.");
		this.hasBeenCalled = hasBeenCalled;
	}

	/**
	 * Reads null as 0, since the constructor may store null.
	 */
	public Integer getDelay() {
		if (this.delay == null) return 0;
		else return this.delay;
	}

	public void setDelay(Integer delay) {
		this.delay = delay;
	}

	/**
	 * A blank or whitespace-only start time counts as no appointment; for example "  " gives
	 * false.
	 */
	public boolean hasAppointment() {
		return !(getAppointmentStartTime() == null || getAppointmentStartTime().trim().length() <= 0);
	}

	public String getFirstCallTime() {
		return firstCallTime;
	}

	public void setFirstCallTime(String firstCallTime) {
		this.firstCallTime = firstCallTime;
	}
	
	public void setDelayStartTime(String delayStartTime){
		this.delayStartTime = delayStartTime;
	}
	
	public String getDelayStartTime(){
		return delayStartTime;
	}
}
