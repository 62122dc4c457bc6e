/*
 * A serializable XML root for one service delivered during a visit. It holds an id, an event time,
 * the delivered service's id and name, and an optional outcome with its flag.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VisitDeliveredService implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * Kept as a String, so its format is whatever the producer writes.
	 */
	private String eventTime;
	
	private Integer deliveredServiceId;
	
	private String deliveredServiceName;

	private VisitOutcome visitOutcome;
	
	/**
	 * A Boolean wrapper, so it can be true, false or null when unset.
	 */
	private Boolean outcomeExists;

	/**
	 * The no-argument constructor lets JAXB create an instance before filling its properties.
	 */
	public VisitDeliveredService() {
	}
	
	/**
	 * Sets only the id, service id and name. The event time, outcome and outcomeExists stay null.
	 */
	public VisitDeliveredService(Long id, Integer deliveredServiceId, String deliveredServiceName) {
		this.id = id;
		this.deliveredServiceId = deliveredServiceId;
		this.deliveredServiceName = deliveredServiceName;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEventTime() {
		return eventTime;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public Integer getDeliveredServiceId() {
		return deliveredServiceId;
	}

	public void setDeliveredServiceId(Integer deliveredServiceId) {
		this.deliveredServiceId = deliveredServiceId;
	}

	public String getDeliveredServiceName() {
		return deliveredServiceName;
	}

	public void setDeliveredServiceName(String deliveredServiceName) {
		this.deliveredServiceName = deliveredServiceName;
	}

	public VisitOutcome getVisitOutcome() {
		return visitOutcome;
	}

	public void setVisitOutcome(VisitOutcome visitOutcome) {
		this.visitOutcome = visitOutcome;
	}

	public Boolean getOutcomeExists() {
		return outcomeExists;
	}

	public void setOutcomeExists(Boolean outcomeExists) {
		this.outcomeExists = outcomeExists;
	}
}
