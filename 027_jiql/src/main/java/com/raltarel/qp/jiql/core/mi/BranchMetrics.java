/*
 * Serializable per-branch counters with per-queue metrics created lazily and keyed by queue ID.
 * The increase methods call ensureMetricsCache to add a zeroed QueueMetrics for an unseen queue,
 * then delegate to it. The per-queue getters return 0 for an unseen queue without creating an
 * entry. The branch-level customersServed and estimatedWaitingTimeSeconds are separate from the
 * per-queue counts and change only through their setters.
 */
package com.raltarel.qp.jiql.core.mi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BranchMetrics implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer branchId;

	private String branchName;
	
	private Integer customersServed = 0;
	
	private Integer estimatedWaitingTimeSeconds = 0;
	
	private Map<Integer, ServiceMetrics> serviceMetrics = new HashMap<Integer, ServiceMetrics>();
	
	/**
	 * Entries appear only through ensureMetricsCache, or when setQueueMetrics replaces the whole
	 * map.
	 */
	private Map<Long, QueueMetrics> queueMetrics = new HashMap<Long, QueueMetrics>();
	
	public BranchMetrics(Integer branchId, String branchName) {
		this.branchId = branchId;
		this.branchName = branchName;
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

	public Integer getCustomersServed() {
		return customersServed;
	}

	public void setCustomersServed(Integer customersServed) {
		this.customersServed = customersServed;
	}

	public Integer getEstimatedWaitingTimeSeconds() {
		return estimatedWaitingTimeSeconds;
	}

	public void setEstimatedWaitingTimeSeconds(Integer estimatedWaitingTimeSeconds) {
		this.estimatedWaitingTimeSeconds = estimatedWaitingTimeSeconds;
	}

	public Map<Integer, ServiceMetrics> getServiceMetrics() {
		return serviceMetrics;
	}

	public void setServiceMetrics(Map<Integer, ServiceMetrics> serviceMetrics) {
		this.serviceMetrics = serviceMetrics;
	}
	
	public Map<Long, QueueMetrics> getQueueMetrics() {
		return queueMetrics;
	}

	public void setQueueMetrics(Map<Long, QueueMetrics> queueMetrics) {
		this.queueMetrics = queueMetrics;
	}

	/**
	 * Returns 0 for a queue with no entry. For example, queue 7 reads 0 before any call, and 2
	 * after two increaseCustomersServed(7) calls.
	 */
	public Integer getCustomersServed(Long queueId) {
		if (!queueMetrics.containsKey(queueId)) return 0;
		return queueMetrics.get(queueId).getCustomersServed();
	}
	
	public void increaseCustomersServed(Long queueId) {
		ensureMetricsCache(queueId);
		queueMetrics.get(queueId).increaseCustomersServed();
	}

	/**
	 * Creating the entry first keeps the following get from returning null, which would make the
	 * increment throw.
	 */
	private void ensureMetricsCache(Long queueId) {
		if (!queueMetrics.containsKey(queueId)) queueMetrics.put(queueId, new QueueMetrics(queueId));
	}

	/**
	 * This count has no per-queue getter here, so read it through getQueueMetrics.
	 */
	public void increaseCustomersNoShow(Long queueId) {
		ensureMetricsCache(queueId);
		queueMetrics.get(queueId).increaseCustomersNoShow();
	}

	public Integer getNumberOfServicesServed(Long queueId) {
		if (!queueMetrics.containsKey(queueId)) return 0;
		return queueMetrics.get(queueId).getNumberOfServicesServed();
	}

	public void increaseNumberOfServicesServed(Long queueId) {
		ensureMetricsCache(queueId);
		queueMetrics.get(queueId).increaseNumberOfServicesServed();
	}
}
