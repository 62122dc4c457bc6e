/*
 * Holds one user's session row in cfm_sessions and exposes it through the CfmSession interface.
 * The plain columns are mapped on the getters. The parameters column has no field of its own:
 * Hibernate reads it with getParameters and writes it with setParameters, and both pass the whole
 * text through the ParameterContainer. The transient accessors give access by name to that same
 * container. A new session starts with no started user session and zero transactions.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.cfm.CfmSession;
import com.raltarel.qp.api.connectors.dto.UserState;
import com.raltarel.qp.core.util.ParameterContainer;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * Session of a user in a branch: the service point and work profile the user works with, the
 * visit being served and the user state. The id is assigned by the caller.
 */
@Entity
@Table(name = "cfm_sessions")
public class SessionJpa implements CfmSession, Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Integer branchId;
	private Integer userId;
	private String userName;
	private Long servicePointId;
	private Integer workProfileId;
	private Long visitId;
	private String timeZone;
	/**
	 * This default applies to a new session, and a loaded row overwrites it through setUserState.
	 */
	private UserState userState = UserState.NO_STARTED_USER_SESSION;
	private Long staffTransactionId;
	private Integer numberOfTransactions = 0;
	// Never null. The parameters column is read and written through this container.
	protected ParameterContainer parameters = new ParameterContainer();

	/**
	 * No value is generated, so setId must be called before the session is persisted.
	 */
	@Id
	@Column(name = "id")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "branch_id")
	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	@Column(name = "user_id")
	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	@Column(name = "user_name")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(name = "service_point_id")
	public Long getServicePointId() {
		return servicePointId;
	}

	public void setServicePointId(Long servicePointId) {
		this.servicePointId = servicePointId;
	}

	@Column(name = "work_profile_id")
	public Integer getWorkProfileId() {
		return workProfileId;
	}

	public void setWorkProfileId(Integer workProfileId) {
		this.workProfileId = workProfileId;
	}

	@Column(name = "visit_id")
	public Long getVisitId() {
		return visitId;
	}

	public void setVisitId(Long visitId) {
		this.visitId = visitId;
	}

	@Column(name = "time_zone")
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Stored by the name of the enum constant, so renaming a UserState constant leaves already
	 * saved rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "user_state")
	public UserState getUserState() {
		return userState;
	}

	public void setUserState(UserState userState) {
		this.userState = userState;
	}

	@Column(name = "staff_transaction_id")
	public Long getStaffTransactionId() {
		return staffTransactionId;
	}

	public void setStaffTransactionId(Long staffTransactionId) {
		this.staffTransactionId = staffTransactionId;
	}

	@Column(name = "number_of_transactions")
	public Integer getNumberOfTransactions() {
		return numberOfTransactions;
	}

	public void setNumberOfTransactions(Integer numberOfTransactions) {
		this.numberOfTransactions = numberOfTransactions;
	}

	/**
	 * Changes only the field; the new count reaches the row only when the entity is saved or
	 * flushed.
	 */
	public void incrementNumberOfTransactions() {
		numberOfTransactions++;
	}

	/**
	 * No lower bound is enforced here, so calling this more often than increment leaves a negative
	 * count.
	 */
	public void decrementNumberOfTransactions() {
		numberOfTransactions--;
	}

	/**
	 * With property access, Hibernate calls this to build the column text from the container's
	 * current state.
	 */
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	@Column(name = "parameters")
	public String getParameters() {
		return parameters.getParametersString();
	}

	/**
	 * Hibernate calls this on load, replacing the container's content with the stored text.
	 */
	public void setParameters(String parametersString) {
		parameters.setParametersString(parametersString);
	}

	/**
	 * Marked transient so that JPA maps no column for it; it looks up a single value by name in
	 * the container.
	 */
	@Transient
	public Serializable getParameter(String name) {
		return parameters.getParameter(name);
	}

	@Override
	@Transient
	public Map<String, Serializable> getParameterMap() {
		return parameters.getParameters();
	}

	/**
	 * Puts the value into the map that getParameterMap also obtains from the container.
	 */
	@Override
	public void addParameter(String key, Serializable value) {
		parameters.getParameters().put(key, value);
	}
}
