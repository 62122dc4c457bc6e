/*
 * Maps one staff event row in cfm_staff_event, adding user, session and staff transaction ids to
 * the shared event fields of its parent class. The session constructor copies all three, plus the
 * branch, from one session. It passes a null unit id to the parent, which getUnitId falls back to
 * when no servicePointId parameter is set.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.jiql.core.util.EventTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "cfm_staff_event")
public class StaffEventJpa extends EventJpa {
	private Long id;
	private Integer userId;
	private Long sessionId;

	protected Long staffTransactionId;

	public StaffEventJpa() {
	}

	public StaffEventJpa(EventTime eventTime, String eventName, SessionJpa session) {
		super(eventName, eventTime, session.getBranchId(), null);
		this.userId = session.getUserId();
		this.sessionId = session.getId();
		this.staffTransactionId = session.getStaffTransactionId();
	}

	/**
	 * Ids are drawn from staff_event_sequence through the native generator.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "jiqlSequenceGenerator")
	@GenericGenerator(name = "jiqlSequenceGenerator", strategy = "native", parameters = @Parameter(name = "sequence", value = "staff_event_sequence"))
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "user_id")
	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	@Index(name = "staff_session_id_idx")
	@Column(name = "session_id")
	public Long getSessionId() {
		return sessionId;
	}

	public void setSessionId(Long sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Overrides the inherited implementation. Use the servicePointId parameter field if available.
	 */
	@Override
	@Transient
	// Not persisted by JPA.
	public Long getUnitId() {
		// For example, a servicePointId parameter of 42 makes this return 42 whatever unit id is
		// stored; with no such parameter the parent's value is returned.
		Long servicePointId = (Long) getParameter("servicePointId");
		if (servicePointId == null) {
			return super.getUnitId();
		}
		return servicePointId;
	}

	/**
	 * Overridden only to attach this table's column name and index; the value still comes from the
	 * parent.
	 */
	@Override
	@Index(name = "staffevent_eventname_idx")
	@Column(name = "event_name")
	public String getEventName() {
		return super.getEventName();
	}

	@Column(name = "staff_trans_id")
	public Long getStaffTransactionId() {
		return staffTransactionId;
	}

	public void setStaffTransactionId(Long staffTransactionId) {
		this.staffTransactionId = staffTransactionId;
	}
}
