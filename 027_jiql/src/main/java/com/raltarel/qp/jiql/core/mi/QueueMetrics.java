/*
 * Serializable counters for a single queue, all starting at zero. BranchMetrics creates these on
 * demand and raises them through the increase methods. Each increase adds one by unboxing and
 * reboxing the Integer, while the setters overwrite a count directly.
 */
package com.raltarel.qp.jiql.core.mi;

import java.io.Serializable;

public class QueueMetrics implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Long queueId;
	
	/**
	 * If this is set to null, increaseCustomersServed throws NullPointerException on unboxing.
	 */
	private Integer customersServed = 0;
	
	/**
	 * Has no increase method, so it changes only through its setter.
	 */
	private Integer estimatedWaitingTime = 0;
	
	private Integer customersNoShow = 0;
	
	private Integer numberOfServicesServed = 0;
	
	public QueueMetrics(Long queueId) {
		this.queueId = queueId;
	}

	public Long getQueueId() {
		return queueId;
	}

	public void setQueueId(Long queueId) {
		this.queueId = queueId;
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

	public Integer getCustomersNoShow() {
		return customersNoShow;
	}

	public void setCustomersNoShow(Integer customersNoShow) {
		this.customersNoShow = customersNoShow;
	}

	public void increaseCustomersServed() {
		this.customersServed++;
	}

	public void increaseCustomersNoShow() {
		this.customersNoShow++;
	}
	
	public void setNumberOfServicesServed(Integer numberOfservicesServed) {
		this.numberOfServicesServed = numberOfservicesServed;
	}
	
	public Integer getNumberOfServicesServed() {
		return this.numberOfServicesServed;
	}
	
	public void increaseNumberOfServicesServed() {
		this.numberOfServicesServed++;
	}
}
