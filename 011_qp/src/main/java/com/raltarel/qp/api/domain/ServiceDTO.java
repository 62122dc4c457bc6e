/*
 * Serializable bean that carries one service's naming, timing, ticket template and channel flags,
 * together with its delivered services and outcomes. Fields are filled through plain accessors
 * after the no-argument constructor. The accessors store and return values as given, with no
 * checks and no copying.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.List;

public class ServiceDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer id;
	private String internalName;
	private String internalDescription;
	private String externalName;
	private String externalDescription;
	private Integer targetServingTime;
	private Integer ticketTemplateId;
	/**
	 * Boxed, so it is null until set, unlike bookingEnabled below, which as a primitive starts
	 * false.
	 */
	private Boolean mobileEnabled;
	private boolean bookingEnabled;
	private List<DeliveredServiceDto> deliveredServices;
	private List<OutcomeDto> outcomes;
	/**
	 * Exposed as the bean property "used" through isUsed and setUsed, not as "isUsed".
	 */
	private boolean isUsed;

	public ServiceDTO() {
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getInternalName() {
		return this.internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public String getInternalDescription() {
		return this.internalDescription;
	}

	public void setInternalDescription(String internalDescription) {
		this.internalDescription = internalDescription;
	}

	public String getExternalName() {
		return this.externalName;
	}

	public void setExternalName(String externalName) {
		this.externalName = externalName;
	}

	public String getExternalDescription() {
		return this.externalDescription;
	}

	public void setExternalDescription(String externalDescription) {
		this.externalDescription = externalDescription;
	}

	public Integer getTargetServingTime() {
		return this.targetServingTime;
	}

	public void setTargetServingTime(Integer targetServingTime) {
		this.targetServingTime = targetServingTime;
	}

	public Integer getTicketTemplateId() {
		return this.ticketTemplateId;
	}

	public void setTicketTemplateId(Integer ticketTemplateId) {
		this.ticketTemplateId = ticketTemplateId;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it change this DTO; it stays null
	 * until setDeliveredServices is called.
	 */
	public List<DeliveredServiceDto> getDeliveredServices() {
		return this.deliveredServices;
	}

	public void setDeliveredServices(List<DeliveredServiceDto> deliveredServices) {
		this.deliveredServices = deliveredServices;
	}

	/**
	 * Same as above: the outcomes list is shared with the caller, not copied.
	 */
	public List<OutcomeDto> getOutcomes() {
		return this.outcomes;
	}

	public void setOutcomes(List<OutcomeDto> outcomes) {
		this.outcomes = outcomes;
	}

	public boolean isUsed() {
		return this.isUsed;
	}

	public void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	public Boolean getMobileEnabled() {
		return this.mobileEnabled;
	}

	public void setMobileEnabled(Boolean mobileEnabled) {
		this.mobileEnabled = mobileEnabled;
	}

	public boolean isBookingEnabled() {
		return bookingEnabled;
	}

	public void setBookingEnabled(boolean bookingEnabled) {
		this.bookingEnabled = bookingEnabled;
	}
}
