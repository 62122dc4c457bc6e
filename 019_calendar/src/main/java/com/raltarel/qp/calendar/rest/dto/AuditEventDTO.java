/*
 * Carries one audit record to clients: the copying constructor takes every field of an Audit, and
 * the no-argument constructor with setters serves JSON binding. entityType and entityId together
 * name the audited record, and operation what was done to it.
 */
package com.raltarel.qp.calendar.rest.dto;

import com.raltarel.qp.calendar.model.Audit;
import com.raltarel.qp.calendar.model.AuditEntity;
import com.raltarel.qp.calendar.model.AuditOperation;
import java.io.Serializable;
import java.util.List;

/**
 * One entry of an appointment's history.
 */
public class AuditEventDTO implements Serializable {

	private Long id;
	/**
	 * Kept as the string the Audit holds, with no parsing here.
	 */
	private String timeStamp;
	private Long entityId;
	private AuditEntity entityType;
	private AuditOperation operation;
	private String username;
	/**
	 * The recorded change as text, passed through unchanged.
	 */
	private String change;
	/**
	 * Integer customer ids, not Customer objects; the list is the one the Audit returns, shared
	 * rather than copied here.
	 */
	private List<Integer> customers;
	private Long branchId;

	public AuditEventDTO() {
	}

	public AuditEventDTO(Audit audit) {
		this.id = audit.getId();
		this.timeStamp = audit.getTimeStamp();
		this.entityId = audit.getEntityId();
		this.entityType = audit.getEntityType();
		this.operation = audit.getOperation();
		this.username = audit.getUsername();
		this.change = audit.getChange();
		this.customers = audit.getCustomers();
		this.branchId = audit.getBranchId();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public AuditEntity getEntityType() {
		return entityType;
	}

	public void setEntityType(AuditEntity entityType) {
		this.entityType = entityType;
	}

	public AuditOperation getOperation() {
		return operation;
	}

	public void setOperation(AuditOperation operation) {
		this.operation = operation;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getChange() {
		return change;
	}

	public void setChange(String change) {
		this.change = change;
	}

	public List<Integer> getCustomers() {
		return customers;
	}

	public void setCustomers(List<Integer> customers) {
		this.customers = customers;
	}

	public Long getBranchId() {
		return branchId;
	}

	public void setBranchId(Long branchId) {
		this.branchId = branchId;
	}
}
