/*
 * A serializable XML root describing one visit. It holds a ticket id, the services still unserved,
 * the current service and those already served. It also carries marks, customer ids, waiting
 * times, flags for which actions are allowed, an appointment and a free-form parameter map. The
 * add methods create a missing list or map on demand, so adding never fails on a null collection.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Visit implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String ticketId;

	/**
	 * The four lists start empty. Their setters may still replace them with null, except
	 * customerIds, whose setter swaps null for an empty list.
	 */
	private List<VisitService> unservedVisitServices = new ArrayList<VisitService>();

	private VisitService currentVisitService;
	
	private List<VisitService> servedVisitServices = new ArrayList<VisitService>();

	private List<VisitMark> visitMarks = new ArrayList<VisitMark>();

	private List<Long> customerIds = new ArrayList<Long>();
	
	/**
	 * The three time fields are Integer and stay null until set. Their unit is whatever the
	 * producer uses.
	 */
	private Integer waitingTime;
	
	private Integer totalWaitingTime;
	
	private Integer timeSinceCalled;

	/**
	 * Default flags: recycle is allowed, while no-show and recall are not, until set.
	 */
	private Boolean recycleAllowed = true;
	
	private Boolean noshowAllowed = false;
	
	private Boolean recallAllowed = false;
	
	/**
	 * Stays null until the first addParameter or setter call, so getParameterMap can return null.
	 */
	private Map<String, Object> parameterMap;
	
	private Integer appointmentId;
	
	private Calendar appointmentTime;
	
	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public List<VisitService> getUnservedVisitServices() {
		return unservedVisitServices;
	}

	/**
	 * Stores the given list reference, including null. A later addUnServedVisitService then starts
	 * a fresh list.
	 */
	public void setUnservedVisitServices(List<VisitService> visitServices) {
		this.unservedVisitServices = visitServices;
	}

	/**
	 * Recreates the list if a setter left it null, then appends. Duplicates are kept.
	 */
	public void addUnServedVisitService(VisitService visitService) {
		if (this.unservedVisitServices == null) {
			this.unservedVisitServices = new ArrayList<VisitService>();
		}
		this.unservedVisitServices.add(visitService);
	}
	
	public VisitService getCurrentVisitService() {
		return currentVisitService;
	}

	public void setCurrentVisitService(VisitService currentVisitService) {
		this.currentVisitService = currentVisitService;
	}

	public List<VisitService> getServedVisitServices() {
		return servedVisitServices;
	}

	public void setServedVisitServices(List<VisitService> visitServices) {
		this.servedVisitServices = visitServices;
	}

	public void addServedVisitService(VisitService visitService) {
		if (this.servedVisitServices == null) {
			this.servedVisitServices = new ArrayList<VisitService>();
		}
		this.servedVisitServices.add(visitService);
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public void addVisitMark(VisitMark visitMark) {
		if (this.visitMarks == null) {
			this.visitMarks = new ArrayList<VisitMark>();
		}
		this.visitMarks.add(visitMark);
	}

	public List<VisitMark> getVisitMarks() {
		return visitMarks;
	}

	public void setVisitMarks(List<VisitMark> visitMarks) {
		this.visitMarks = visitMarks;
	}

	public List<Long> getCustomerIds() {
		return customerIds;
	}

	/**
	 * Replaces null with an empty list, so getCustomerIds never returns null after this setter
	 * runs.
	 */
	public void setCustomerIds(List<Long> customerIds) {
		if (customerIds == null) {
			this.customerIds = new ArrayList<Long>();
		} else {
			this.customerIds = customerIds;
		}
	}

	public Boolean getRecycleAllowed() {
		return recycleAllowed;
	}

	public void setRecycleAllowed(Boolean recycleAllowed) {
		this.recycleAllowed = recycleAllowed;
	}

	public Boolean getNoshowAllowed() {
		return noshowAllowed;
	}

	public void setNoshowAllowed(Boolean noshowAllowed) {
		this.noshowAllowed = noshowAllowed;
	}

	public Boolean getRecallAllowed() {
		return recallAllowed;
	}

	public void setRecallAllowed(Boolean recallAllowed) {
		this.recallAllowed = recallAllowed;
	}

	public Integer getWaitingTime() {
		return waitingTime;
	}

	public void setWaitingTime(Integer waitingTime) {
		this.waitingTime = waitingTime;
	}

	public Integer getTotalWaitingTime() {
		return totalWaitingTime;
	}

	public void setTotalWaitingTime(Integer totalWaitingTime) {
		this.totalWaitingTime = totalWaitingTime;
	}

	public Integer getTimeSinceCalled() {
		return timeSinceCalled;
	}

	public void setTimeSinceCalled(Integer timeSinceCalled) {
		this.timeSinceCalled = timeSinceCalled;
	}

	/**
	 * Creates the HashMap on first use and overwrites any value already under the same name. For
	 * example, addParameter("x", 1) then addParameter("x", 2) leaves "x" mapped to 2.
	 */
	public void addParameter(String name, Object value) {
		if (parameterMap == null) {
			parameterMap = new HashMap<String, Object>();
		}
		parameterMap.put(name, value);
	}

	public Map<String, Object> getParameterMap() {
		return parameterMap;
	}

	/**
	 * Returns null in three cases: when the map was never created, when the key is absent, and
	 * when the key maps to null. Callers cannot tell these cases apart.
	 */
	public Object getParameter(String key) {
		if (parameterMap == null)
			return null;
		return parameterMap.get(key);
	}

	public Integer getAppointmentId() {
		return appointmentId;
	}

	public void setAppointmentId(Integer appointmentId) {
		this.appointmentId = appointmentId;
	}
	
	public Calendar getAppointmentTime() {
		return appointmentTime;
	}

	/**
	 * Calendar is mutable and stored by reference, so changing the caller's Calendar later changes
	 * this visit's appointment time.
	 */
	public void setAppointmentTime(Calendar appointmentTime) {
		this.appointmentTime = appointmentTime;
	}
}
