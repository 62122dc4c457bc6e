/*
 * A serializable XML root for one service within a visit. It holds ids, names, an event time, an
 * outcome, and a list of the services delivered under it. The list is kept non-null through the
 * shown constructor, setter and add method, so callers can iterate it without a null check.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VisitService implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String eventTime;

	/**
	 * Holds a separate id from serviceId. Set and read the two independently.
	 */
	private Integer serviceOrigId;
	
	private Integer serviceId;

	private String serviceInternalName;

	private String serviceExternalName;

	/**
	 * Starts as an empty list, so a fresh object returns an empty list, not null.
	 */
	private List<VisitDeliveredService> visitDeliveredServices = new ArrayList<VisitDeliveredService>();

	private VisitOutcome visitOutcome;
	
	/**
	 * Both flags are Boolean wrappers and start null until set.
	 */
	private Boolean outcomeExists;

	private Boolean deliveredServiceExists;
	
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

	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	public Integer getServiceOrigId() {
		return serviceOrigId;
	}

	public void setServiceOrigId(Integer serviceOrigId) {
		this.serviceOrigId = serviceOrigId;
	}

	public String getServiceInternalName() {
		return serviceInternalName;
	}

	public void setServiceInternalName(String serviceInternalName) {
		this.serviceInternalName = serviceInternalName;
	}

	public String getServiceExternalName() {
		return serviceExternalName;
	}

	public void setServiceExternalName(String serviceExternalName) {
		this.serviceExternalName = serviceExternalName;
	}

	/**
	 * Recreates the list if it is null before appending. The service is appended as given, and
	 * duplicates and nulls are kept.
	 */
	public void addVisitDeliveredService(VisitDeliveredService visitDeliveredService) {
		if (this.visitDeliveredServices == null) {
			this.visitDeliveredServices = new ArrayList<VisitDeliveredService>();
		}
		this.visitDeliveredServices.add(visitDeliveredService);
	}

	public List<VisitDeliveredService> getVisitDeliveredServices() {
		return visitDeliveredServices;
	}

	/**
	 * A null argument becomes a new empty list. Any other list is stored as the same reference, so
	 * later adds also appear in the caller's list.
	 */
	public void setVisitDeliveredServices(List<VisitDeliveredService> visitDeliveredServices) {
		if (visitDeliveredServices == null) {
			this.visitDeliveredServices = new ArrayList<VisitDeliveredService>();
		} else {
			this.visitDeliveredServices = visitDeliveredServices;
		}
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

	public Boolean getDeliveredServiceExists() {
		return deliveredServiceExists;
	}

	public void setDeliveredServiceExists(Boolean deliveredServiceExists) {
		this.deliveredServiceExists = deliveredServiceExists;
	}
}
