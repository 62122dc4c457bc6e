/*
 * Holds one row of visit event fact data as a mutable bean that extends StatTable, with no logic
 * beyond plain field access. Its fields fall into four groups: the event's own date, time,
 * timestamp and raw parameter string; a long run of Long foreign keys and transaction ids; a few
 * dimension values; and four aggregation fields. Every field declared here starts as null except
 * delayTime and the four aggregation fields, which start at 0. Callers fill it through setters and
 * read it through getters. Only setDelayTime alters its input, turning null into 0, so
 * getDelayTime never returns null.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

import java.sql.Timestamp;

/**
 * Main dto for the visit event fact, corresponds to database table
 */
public class FactVisitEvent extends StatTable {

	// FACT
	private Integer dateKey;
	/**
	 * No field here is derived from another. dateKey, timeKey, timeSeconds and eventTimestamp are
	 * each set on their own, and nothing in this class keeps them consistent with one another.
	 */
	private Integer timeKey;
	private Integer timeSeconds;
	/**
	 * java.sql.Timestamp is mutable, and both its getter and setter pass the same instance
	 * straight through, so the caller and this object share it.
	 */
	private Timestamp eventTimestamp;
	/**
	 * Kept as the raw String it was given. Nothing in this class parses, validates or trims it,
	 * and null is stored as is.
	 */
	private String jsonParams;

	// FK
	private Long visitEventTypeKey;
	/**
	 * Each key and id from here down is a nullable Long with a plain getter and setter, so an
	 * unset reference reads back as null rather than 0.
	 */
	private Long visitEventOrigId;
	/**
	 * Has the same Long type as visitEventOrigId, so the two can be compared directly. This class
	 * does not check that it differs from visitEventOrigId or that it is set at all.
	 */
	private Long parentVisitEventOrigId;
	private Long branchKey;
	private Long staffKey;
	private Long servicePointKey;
	private Long entryPointKey;
	private Long workProfileKey;
	private Long serviceKey;
	private Long serviceTransactionId;
	private Long visitKey;
	/**
	 * Paired from and to fields like this one and toQueueKey are independent of each other.
	 * Nothing here requires both to be set together.
	 */
	private Long fromQueueKey;
	private Long toQueueKey;
	private Long visitOutcomeKey;
	private Long languageKey;
	private Long verticalMessageKey;
	private Long fromUserPoolKey;
	private Long toUserPoolKey;
	private Long toServicePointPoolKey;
	private Long fromServicePointPoolKey;

	private Long markKey;
	private Long markTypeKey;
	private Long visitTransactionId;
	private Long servicePointTransactionId;
	private Long staffTransactionId;
	private Long deliveredServiceKey;
	private Long dlvSrvTransactionId;

	// DIM
	private Long outcomeKey;
	/**
	 * This is an Integer, unlike the Long keys above, so copying a Long branch origin id into it
	 * needs an explicit narrowing conversion.
	 */
	private Integer branchOriginId;
	private Long visitCallTypeKey;
	private Long customerId;
	private Integer appointmentId;
	private Integer delayTime = 0;

	// AGGREGATION
	private Integer visitTransactionAggregated = 0;
	/**
	 * These three, together with visitTransactionAggregated above, are initialised to 0, so a
	 * freshly built object reports 0 rather than null for each of them.
	 */
	private Integer markTransactionAggregated = 0;
	private Integer delsrvTransactionAggregated = 0;
	private Integer cfTransactionAggregated = 0;

	public Integer getDateKey() {
		return dateKey;
	}

	public void setDateKey(Integer dateKey) {
		this.dateKey = dateKey;
	}

	public Integer getTimeKey() {
		return timeKey;
	}

	public void setTimeKey(Integer timeKey) {
		this.timeKey = timeKey;
	}


	public Integer getTimeSeconds() {
		return timeSeconds;
	}

	public void setTimeSeconds(Integer timeSeconds) {
		this.timeSeconds = timeSeconds;
	}

	public Timestamp getEventTimestamp() {
		return eventTimestamp;
	}

	public void setEventTimestamp(Timestamp eventTimestamp) {
		this.eventTimestamp = eventTimestamp;
	}

	public String getJsonParams() {
		return jsonParams;
	}

	public void setJsonParams(String jsonParams) {
		this.jsonParams = jsonParams;
	}

	public Long getVisitEventTypeKey() {
		return visitEventTypeKey;
	}

	public void setVisitEventTypeKey(Long visitEventTypeKey) {
		this.visitEventTypeKey = visitEventTypeKey;
	}

	public Long getVisitEventOrigId() {
		return visitEventOrigId;
	}

	public void setVisitEventOrigId(Long visitEventOrigId) {
		this.visitEventOrigId = visitEventOrigId;
	}

	public Long getParentVisitEventOrigId() {
		return parentVisitEventOrigId;
	}

	public void setParentVisitEventOrigId(Long parentVisitEventOrigId) {
		this.parentVisitEventOrigId = parentVisitEventOrigId;
	}

	public Long getBranchKey() {
		return branchKey;
	}

	public void setBranchKey(Long branchKey) {
		this.branchKey = branchKey;
	}

	public Long getStaffKey() {
		return staffKey;
	}

	public void setStaffKey(Long staffKey) {
		this.staffKey = staffKey;
	}

	public Long getServicePointKey() {
		return servicePointKey;
	}

	public void setServicePointKey(Long servicePointKey) {
		this.servicePointKey = servicePointKey;
	}

	public Long getEntryPointKey() {
		return entryPointKey;
	}

	public void setEntryPointKey(Long entryPointKey) {
		this.entryPointKey = entryPointKey;
	}

	public Long getWorkProfileKey() {
		return workProfileKey;
	}

	public void setWorkProfileKey(Long workProfileKey) {
		this.workProfileKey = workProfileKey;
	}

	public Long getServiceKey() {
		return serviceKey;
	}

	public void setServiceKey(Long serviceKey) {
		this.serviceKey = serviceKey;
	}

	public Long getServiceTransactionId() {
		return serviceTransactionId;
	}

	public void setServiceTransactionId(Long serviceTransactionId) {
		this.serviceTransactionId = serviceTransactionId;
	}

	public Long getVisitKey() {
		return visitKey;
	}

	public void setVisitKey(Long visitKey) {
		this.visitKey = visitKey;
	}

	public Long getFromQueueKey() {
		return fromQueueKey;
	}

	public void setFromQueueKey(Long fromQueueKey) {
		this.fromQueueKey = fromQueueKey;
	}

	public Long getToQueueKey() {
		return toQueueKey;
	}

	public void setToQueueKey(Long toQueueKey) {
		this.toQueueKey = toQueueKey;
	}

	public Long getLanguageKey() {
		return languageKey;
	}

	public void setLanguageKey(Long languageKey) {
		this.languageKey = languageKey;
	}

	public Long getVisitOutcomeKey() {
		return visitOutcomeKey;
	}

	public void setVisitOutcomeKey(Long visitOutcomeKey) {
		this.visitOutcomeKey = visitOutcomeKey;
	}

	public Long getVerticalMessageKey() {
		return verticalMessageKey;
	}

	public void setVerticalMessageKey(Long verticalMessageKey) {
		this.verticalMessageKey = verticalMessageKey;
	}
	
	public void setToUserPoolKey(Long toUserPoolKey) {
		this.toUserPoolKey = toUserPoolKey;
	}

	public Long getToUserPoolKey() {
		return toUserPoolKey;
	}

	public Long getToServicePointPoolKey() {
		return toServicePointPoolKey;
	}

	public void setToServicePointPoolKey(Long toServicePointPoolKey) {
		this.toServicePointPoolKey = toServicePointPoolKey;
	}

	public Long getFromServicePointPoolKey() {
		return fromServicePointPoolKey;
	}

	public void setFromServicePointPoolKey(Long fromServicePointPoolKey) {
		this.fromServicePointPoolKey = fromServicePointPoolKey;
	}
	
	public Long getFromUserPoolKey() {
		return fromUserPoolKey;
	}

	public void setFromUserPoolKey(Long fromUserPoolKey) {
		this.fromUserPoolKey = fromUserPoolKey;
	}

	public Long getMarkKey() {
		return markKey;
	}

	public void setMarkKey(Long markKey) {
		this.markKey = markKey;
	}
	
	public Long getMarkTypeKey() {
		return markTypeKey;
	}

	public void setMarkTypeKey(Long markTypeKey) {
		this.markTypeKey = markTypeKey;
	}

	public Long getVisitTransactionId() {
		return visitTransactionId;
	}

	public void setVisitTransactionId(Long visitTransactionId) {
		this.visitTransactionId = visitTransactionId;
	}

	public Long getServicePointTransactionId() {
		return servicePointTransactionId;
	}

	public void setServicePointTransactionId(Long servicePointTransactionId) {
		this.servicePointTransactionId = servicePointTransactionId;
	}

	public Long getStaffTransactionId() {
		return staffTransactionId;
	}

	public void setStaffTransactionId(Long staffTransactionId) {
		this.staffTransactionId = staffTransactionId;
	}

	public Long getDeliveredServiceKey() {
		return deliveredServiceKey;
	}

	public void setDeliveredServiceKey(Long deliveredServiceKey) {
		this.deliveredServiceKey = deliveredServiceKey;
	}

	public Long getDlvSrvTransactionId() {
		return dlvSrvTransactionId;
	}

	public void setDlvSrvTransactionId(Long dlvSrvTransactionId) {
		this.dlvSrvTransactionId = dlvSrvTransactionId;
	}

	public Long getOutcomeKey() {
		return outcomeKey;
	}

	public void setOutcomeKey(Long outcomeKey) {
		this.outcomeKey = outcomeKey;
	}

	public Integer getBranchOriginId() {
		return branchOriginId;
	}

	public void setBranchOriginId(Integer branchOriginId) {
		this.branchOriginId = branchOriginId;
	}

	public Long getVisitCallTypeKey() {
		return visitCallTypeKey;
	}

	public void setVisitCallTypeKey(Long visitCallTypeKey) {
		this.visitCallTypeKey = visitCallTypeKey;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public Integer getAppointmentId() {
		return appointmentId;
	}

	public void setAppointmentId(Integer appointmentId) {
		this.appointmentId = appointmentId;
	}

	public Integer getDelayTime() {
		return delayTime;
	}

	/**
	 * Replaces a null argument with 0. For example, setDelayTime(null) leaves getDelayTime()
	 * returning 0, while setDelayTime(45) stores 45. Negative values pass through unchanged.
	 */
	public void setDelayTime(Integer delayTime) {
		if (delayTime != null) {
			this.delayTime = delayTime;
		} else {
			this.delayTime = 0;
		}
	}


	public Integer getVisitTransactionAggregated() {
		return visitTransactionAggregated;
	}

	/**
	 * Stores null as given, with no fallback to 0 as in setDelayTime. After
	 * setVisitTransactionAggregated(null), the getter returns null even though the field began at
	 * 0. The other three aggregation setters below behave the same way.
	 */
	public void setVisitTransactionAggregated(Integer visitTransactionAggregated) {
		this.visitTransactionAggregated = visitTransactionAggregated;
	}

	public Integer getMarkTransactionAggregated() {
		return markTransactionAggregated;
	}

	public void setMarkTransactionAggregated(Integer markTransactionAggregated) {
		this.markTransactionAggregated = markTransactionAggregated;
	}

	public Integer getDelsrvTransactionAggregated() {
		return delsrvTransactionAggregated;
	}

	public void setDelsrvTransactionAggregated(Integer delsrvTransactionAggregated) {
		this.delsrvTransactionAggregated = delsrvTransactionAggregated;
	}

	public Integer getCfTransactionAggregated() {
		return cfTransactionAggregated;
	}

	public void setCfTransactionAggregated(Integer cfTransactionAggregated) {
		this.cfTransactionAggregated = cfTransactionAggregated;
	}

}
