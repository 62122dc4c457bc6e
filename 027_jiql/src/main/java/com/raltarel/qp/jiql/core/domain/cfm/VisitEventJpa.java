/*
 * Maps one visit event row in cfm_visit_events on top of the shared event fields. Each event
 * belongs to a visit and may point to a parent event in the same table. It also carries a unit
 * type, a user id and five transaction ids. The constructors differ in where the branch comes
 * from: given directly, derived from a unit id by CommonUtil, or taken from the visit.
 * setTransactionIds copies ids from a visit, and clone copies state into a new event.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "cfm_visit_events")
public class VisitEventJpa extends EventJpa {

	private static final long serialVersionUID = 1L;

	private Long id;
	protected VisitEventJpa parent;
	protected VisitJpa visit;
	protected UnitType unitType;
	protected Integer userId;

	protected Long servicePointTransactionId;
	protected Long staffTransactionId;
	protected Long visitTransactionId;
	protected Long serviceTransactionId;
	protected Long deliveredServiceTransactionId;

	/**
	 * Starts as false, so a new or cloned event is not marked removed until setRemoved is called.
	 */
	private Boolean removed = false;

	public VisitEventJpa() {
	}

	public VisitEventJpa(EventTime eventTime, String eventName, VisitJpa visit, Integer branchId) {
		super(eventName, eventTime, branchId, null);
		this.visit = visit;
	}

	/**
	 * Only this constructor passes a unit id to the parent; the others pass null.
	 */
	public VisitEventJpa(EventTime eventTime, String eventName, VisitJpa visit, Long unitId) {
		super(eventName, eventTime, CommonUtil.getBranchId(unitId), unitId);
		this.visit = visit;
	}

	public VisitEventJpa(EventTime eventTime, String eventName, VisitJpa visit) {
		super(eventName, eventTime, visit.getBranchId(), null);
		this.visit = visit;
	}

	/**
	 * Ids come from visit_event_sequence via the native generator.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "jiqlSequenceGenerator")
	@GenericGenerator(name = "jiqlSequenceGenerator", strategy = "native", parameters = @Parameter(name = "sequence", value = "visit_event_sequence"))
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Copies the visit's current visit, service and delivered service transaction ids; the service
	 * point and staff transaction ids are left unchanged.
	 */
	public void setTransactionIds(VisitJpa visit) {
		this.visitTransactionId = visit.getCurrentVisitTransactionId();
		this.serviceTransactionId = visit.getCurrentServiceTransactionId();
		this.deliveredServiceTransactionId = visit.getCurrentDeliveredServiceTransactionId();
	}

	public void setTransactionIds(Long visitTransactionId, Long serviceTransactionId, Long deliveredServiceTransactionId) {
		this.visitTransactionId = visitTransactionId;
		this.serviceTransactionId = serviceTransactionId;
		this.deliveredServiceTransactionId = deliveredServiceTransactionId;
	}

	/**
	 * Builds a new event field by field instead of calling Object.clone. The id is not copied, so
	 * persisting the copy inserts a new row with a fresh sequence id, and removed stays false.
	 * Parent and visit are shared references, not copies.
	 */
	@Override
	public VisitEventJpa clone() {
		VisitEventJpa ret = new VisitEventJpa();
		ret.setBranchId(getBranchId());
		ret.setEventName(getEventName());
		ret.setEventTime(getEventTime());
		ret.setParametersString(getParametersString());
		ret.setUnitId(getUnitId());
		ret.setParent(getParent());
		ret.setVisit(getVisit());
		// setUnitType also sets or removes the copy's 'type' parameter, after the parameters
		// string has been copied.
		ret.setUnitType(getUnitType());
		ret.setUserId(getUserId());
		ret.setSortOrder(getSortOrder());
		ret.setServicePointTransactionId(getServicePointTransactionId());
		ret.setStaffTransactionId(getStaffTransactionId());
		ret.setVisitTransactionId(getVisitTransactionId());
		ret.setServiceTransactionId(getServiceTransactionId());
		ret.setDeliveredServiceTransactionId(getDeliveredServiceTransactionId());
		return ret;
	}

	/**
	 * Self-reference for nested events; parent_id may be null for an event with no parent.
	 */
	@Index(name = "visitevent_parent_idx")
	@ManyToOne
	@JoinColumn(name = "parent_id", nullable = true)
	public VisitEventJpa getParent() {
		return parent;
	}

	public void setParent(VisitEventJpa parent) {
		this.parent = parent;
	}

	/**
	 * Indexed join to the owning visit, using default join column naming.
	 */
	@Index(name = "visitevent_visit_idx")
	@ManyToOne
	public VisitJpa getVisit() {
		return visit;
	}

	public void setVisit(VisitJpa visit) {
		this.visit = visit;
	}

	@Column(name = "unit_type")
	@Enumerated(EnumType.STRING)
	public UnitType getUnitType() {
		return unitType;
	}

	/**
	 * Keeps the 'type' parameter in step with the field: setting a unit type stores its enum name
	 * under 'type', and null removes 'type' so no old value remains.
	 */
	public void setUnitType(UnitType unitType) {
		this.unitType = unitType;
		if (unitType == null) {
			removeParameter("type");
		} else {
			setParameter("type", unitType.name());
		}
	}

	/**
	 * The user id is stored in the session_id column.
	 */
	@Column(name = "session_id")
	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	/**
	 * Overridden only to attach this table's column name and index; the value comes from the
	 * parent.
	 */
	@Override
	@Index(name = "visitevent_eventname_idx")
	@Column(name = "event_name")
	public String getEventName() {
		return super.getEventName();
	}

	@Column(name = "delivered_service_tx_id")
	public Long getDeliveredServiceTransactionId() {
		return deliveredServiceTransactionId;
	}

	public void setDeliveredServiceTransactionId(Long deliveredServiceTransactionId) {
		this.deliveredServiceTransactionId = deliveredServiceTransactionId;
	}

	@Column(name = "service_transaction_id")
	public Long getServiceTransactionId() {
		return serviceTransactionId;
	}

	public void setServiceTransactionId(Long serviceTransactionId) {
		this.serviceTransactionId = serviceTransactionId;
	}

	@Column(name = "visit_trans_id")
	public Long getVisitTransactionId() {
		return visitTransactionId;
	}

	public void setVisitTransactionId(Long visitTransactionId) {
		this.visitTransactionId = visitTransactionId;
	}

	@Column(name = "service_point_trans_id")
	public Long getServicePointTransactionId() {
		return servicePointTransactionId;
	}

	public void setServicePointTransactionId(Long servicePointTransactionId) {
		this.servicePointTransactionId = servicePointTransactionId;
	}

	@Column(name = "staff_trans_id")
	public Long getStaffTransactionId() {
		return staffTransactionId;
	}

	public void setStaffTransactionId(Long staffTransactionId) {
		this.staffTransactionId = staffTransactionId;
	}

	@Column(name="removed")
	public Boolean isRemoved() {
		return removed;
	}

	public void setRemoved(Boolean removed) {
		this.removed = removed;
	}
}
