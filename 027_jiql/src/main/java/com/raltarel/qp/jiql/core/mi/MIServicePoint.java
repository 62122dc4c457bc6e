package com.raltarel.qp.jiql.core.mi;

import com.raltarel.qp.api.connectors.dto.ServicePointState;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.util.TimeUtilV2;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Class used for storing intermediate state of a service point for the Management Information service.
 */
public class MIServicePoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/** ID for the service point. */
	private Long servicePointId;
	
	/** The name of the service point. */
	private String servicePointName;
	
	/** The ID of the current work profile for the service point, or null, if none. */
	private Integer currentWorkProfileId;

	/** The Event for the current visit, or null if none. */
	private Event currentVisitEvent;

	/** The name of the current work profile for the service point. */
	private String currentWorkProfileName;

	/** The current ServicePointState of the service point. */
	private ServicePointState status;
	
	/** The ID of the agent currently associated with the service point, or null, if none. */
	private Integer staffId;
	
	/** The name of the agent currently associated with the service point, or null, if none. */
	private String staffName;
	
	/** The full name of the agent currently associated with the service point, or null, if none. */
	private String staffFullName;
	
	/** The number of customers served thus far by this service point. */
	private Integer customersServed = 0;
	
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();


	/**
	 * Start at 0 rather than null, so readers that unbox get 0 before any call time is recorded.
	 */
	private Long visitCallStartTimeForCurrentService = 0L;
	private Long visitCallStartTimeForVisit = 0L;

	private Integer targetServiceTransactionTime;

	public Integer getTargetServiceTransactionTime() {
		return targetServiceTransactionTime;
	}

	public void setTargetServiceTransactionTime(Integer targetServiceTransactionTime) {
		this.targetServiceTransactionTime = targetServiceTransactionTime;
	}

	/**
	 * Use when the service point already has a visit in progress.
	 */
	public MIServicePoint(Long servicePointId, Event currentVisit) {
		this.servicePointId = servicePointId;
		this.currentVisitEvent = currentVisit;
	}

	public MIServicePoint(Long servicePointId) {
		this.servicePointId = servicePointId;
	}

	/**
	 * @return the servicePointId
	 */
	public Long getServicePointId() {
		return servicePointId;
	}


	/**
	 * @param servicePointId the servicePointId to set
	 */
	public void setServicePointId(Long servicePointId) {
		this.servicePointId = servicePointId;
	}


	/**
	 * @return the servicePointName
	 */
	public String getServicePointName() {
		return servicePointName;
	}


	/**
	 * @param servicePointName the servicePointName to set
	 */
	public void setServicePointName(String servicePointName) {
		this.servicePointName = servicePointName;
	}


	/**
	 * Returns an empty string, not null, when there is no current visit. The event's own parameter
	 * may still be null.
	 */
	public String getCurrentTicketNumber() {
		if (currentVisitEvent == null) {
			return "";
		}
		// The cast throws ClassCastException if the event holds a non-String ticket.
		return (String) currentVisitEvent.getParameter("ticket");
	}


	public String getCurrentCustomerName() {
		if (currentVisitEvent == null) {
			return "";
		}
		// Returns the event's "customers" parameter as stored, which is null if the event lacks
		// it.
		return (String) currentVisitEvent.getParameter("customers");
	}


	public String getCurrentServiceName() {
		if (currentVisitEvent == null) {
			return "";
		}
		return (String) currentVisitEvent.getParameter("serviceExtName");
	}

	/**
	 * @return the currentWorkProfileId
	 */
	public Integer getCurrentWorkProfileId() {
		return currentWorkProfileId;
	}


	/**
	 * @param currentWorkProfileId the currentWorkProfileId to set
	 */
	public void setCurrentWorkProfileId(Integer currentWorkProfileId) {
		this.currentWorkProfileId = currentWorkProfileId;
	}


	/**
	 * @return the currentWorkProfileName
	 */
	public String getCurrentWorkProfileName() {
		return currentWorkProfileName;
	}


	/**
	 * @param currentWorkProfileName the currentWorkProfileName to set
	 */
	public void setCurrentWorkProfileName(String currentWorkProfileName) {
		this.currentWorkProfileName = currentWorkProfileName;
	}


	/**
	 * @return the currentVisitEvent
	 */
	public Event getCurrentVisitEvent() {
		return currentVisitEvent;
	}


	/**
	 * @param currentVisitEvent the currentVisitEvent to set
	 */
	public void setCurrentVisitEvent(Event currentVisitEvent) {
		this.currentVisitEvent = currentVisitEvent;
	}


	/**
	 * @return the status
	 */
	public ServicePointState getStatus() {
		return status;
	}


	/**
	 * @param status the status to set
	 */
	public void setStatus(ServicePointState status) {
		this.status = status;
	}


	/**
	 * @param status the status to set
	 */
	public void setServicePointStatus(ServicePointState status) {
		this.status = status;
	}


	/**
	 * @return the staffId
	 */
	public Integer getStaffId() {
		return staffId;
	}


	/**
	 * @param staffCmId the staffId to set
	 */
	public void setStaffId(Integer staffCmId) {
		this.staffId = staffCmId;
	}


	/**
	 * @return the staffName
	 */
	public String getStaffName() {
		return staffName;
	}


	/**
	 * @param staffName the staffName to set
	 */
	public void setStaffName(String staffName) {
		this.staffName = staffName;
	}


	/**
	 * @return the staffFullName
	 */
	public String getStaffFullName() {
		return staffFullName;
	}


	/**
	 * @param staffFullName the staffFullName to set
	 */
	public void setStaffFullName(String staffFullName) {
		this.staffFullName = staffFullName;
	}


	/**
	 * @return the customersServed
	 */
	public Integer getCustomersServed() {
		return customersServed;
	}


	/**
	 * @param customersServed the customersServed to set
	 */
	public void setCustomersServed(Integer customersServed) {
		this.customersServed = customersServed;
	}

	/**
	 * Clears only the visit event. Status, staff, work profile and both call start times are kept.
	 */
	public void clearVisitState() {
		currentVisitEvent = null;
	}

	/**
	 * Seconds from the current visit event's time to now, counted from the event time and not from
	 * the call start times. For example, an event at 10:00:00 read at 10:02:30 gives 150. Returns
	 * 0 with no visit.
	 */
	public Integer getCurrentTransactionTime() {
		if (this.currentVisitEvent == null) return 0;
		String createdTime = this.currentVisitEvent.getEventTime();
		DateTime dt = timeUtilV2.parseToDateTime(createdTime);		
		// Negative if the event time is later than the local clock.
		int txTime = Seconds.secondsBetween(dt, new DateTime()).getSeconds();
		return txTime;
	}
	
	public Long getCurrentVisitId() {
		// Null when there is no visit or no visitId. The cast throws ClassCastException if visitId
		// is stored as anything but a Long.
		if (this.currentVisitEvent == null || this.currentVisitEvent.getParameter("visitId") == null) return null;
		else return (Long)this.currentVisitEvent.getParameter("visitId");
	}

	// The "visit call start time" is a timestamp from when the agent called the visit for the current service.
	public Long getVisitCallStartTimeForCurrentService() {
		return visitCallStartTimeForCurrentService;
	}

	public void setVisitCallStartTimeForCurrentService(Long visitCallMillis) {
		this.visitCallStartTimeForCurrentService = visitCallMillis;
	}

	// The "visit call start time" is a timestamp from when the agent called the visit.
	public Long getVisitCallStartTimeForVisit() {
		return visitCallStartTimeForVisit;
	}

	public void setVisitCallStartTimeForVisit(Long visitCallStartTimeForVisit) {
		this.visitCallStartTimeForVisit = visitCallStartTimeForVisit;
	}

}
