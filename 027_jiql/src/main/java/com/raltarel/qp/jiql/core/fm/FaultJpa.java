/*
 * Keeps a fault in fm_faults with its severity, the unit and branch it came from, a title,
 * free-form data, two time stamps, and a flag telling whether central already has it. The
 * annotations sit on the fields, so JPA uses field access and the getters and setters serve
 * callers only.
 */
package com.raltarel.qp.jiql.core.fm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A fault event stored on the agent until it has been sent to central.
 */
@Entity
@Table(name = "fm_faults")
public class FaultJpa implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * AUTO lets the provider pick the id strategy, unlike the id_gen table generator that the
	 * other entities in this package tree use.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "severity_level")
	private Integer severityLevel;

	@Column(name = "unit_id")
	private Long unitId;

	@Column(name = "branch_id")
	private Integer branchId;

	@Column(name = "event_title")
	private String eventTitle;

	/**
	 * A CLOB mapped to a String through Hibernate's StringClobType, so event data of any length
	 * fits.
	 */
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	@Column(name = "event_data")
	private String eventData;

	/**
	 * Both times are stored as text, so their format and their sort order depend on whoever sets
	 * them.
	 */
	@Column(name = "event_time")
	private String eventTime;

	@Column(name = "branch_event_time")
	private String branchEventTime;

	/**
	 * The field is a primitive, so a newly built fault starts as false.
	 */
	@Column(name = "stored_central")
	private boolean storedCentral;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getSeverityLevel() {
		return severityLevel;
	}

	public void setSeverityLevel(Integer severityLevel) {
		this.severityLevel = severityLevel;
	}

	public Long getUnitId() {
		return unitId;
	}

	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public String getEventData() {
		return eventData;
	}

	public void setEventData(String eventData) {
		this.eventData = eventData;
	}

	public String getEventTime() {
		return eventTime;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public String getBranchEventTime() {
		return branchEventTime;
	}

	public void setBranchEventTime(String branchEventTime) {
		this.branchEventTime = branchEventTime;
	}

	public boolean isStoredCentral() {
		return storedCentral;
	}

	public void setStoredCentral(boolean storedCentral) {
		this.storedCentral = storedCentral;
	}
}
