/*
 * Serializable holder for a service ID with served and estimated-waiting-time counts that start at
 * zero. BranchMetrics keeps these in a map keyed by service ID, and their values change only
 * through the setters.
 */
package com.raltarel.qp.jiql.core.mi;

import java.io.Serializable;

public class ServiceMetrics implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null until setServiceId is called, since no constructor takes it.
	 */
	private Integer serviceId;
	
	private Integer customersServed = 0;
	
	private Integer estimatedWaitingTime = 0;

	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	public Integer getCustomersServed() {
		return customersServed;
	}

	public void setCustomersServed(Integer customersServed) {
		this.customersServed = customersServed;
	}

	public Integer getEstimatedWaitingTime() {
		return estimatedWaitingTime;
	}

	public void setEstimatedWaitingTime(Integer estimatedWaitingTime) {
		this.estimatedWaitingTime = estimatedWaitingTime;
	}
}
