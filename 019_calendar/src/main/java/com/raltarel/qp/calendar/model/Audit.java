/*
 * Maps one audit row to the calendar_audit table, with ids drawn from the shared id_gen table
 * under the key "audit" and customer ids kept in the side table audit_customer. Callers fill it
 * through the setters and JPA persists it. The class holds no logic, so every value, the time
 * stamp string included, must be formed by the caller.
 */
package com.raltarel.qp.calendar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

/**
 * One audited change of an appointment or block: who did what, when, and the change as text.
 */
@Entity
@Table(name = "calendar_audit")
@Cacheable
@XmlRootElement
public class Audit implements Serializable {

	private Long id;
	private String timeStamp;
	private Long entityId;
	private AuditEntity entityType;
	private AuditOperation operation;
	private String username;
	private String change;
	/**
	 * Starts as an empty list so callers can add customer ids without calling the setter first;
	 * JPA stores one audit_customer row per element.
	 */
	private List<Integer> customers = new ArrayList<Integer>();
	private Long branchId;

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
	@TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "audit", allocationSize = 1)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "time_stamp")
	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Column(name = "entity_id")
	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	/**
	 * Stored as the constant's name rather than its ordinal, so reordering AuditEntity keeps old
	 * rows readable, while renaming a constant does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "entity_type")
	public AuditEntity getEntityType() {
		return entityType;
	}

	public void setEntityType(AuditEntity entityType) {
		this.entityType = entityType;
	}

	/**
	 * Also stored by name; renaming an AuditOperation constant leaves earlier rows holding a name
	 * the enum no longer has.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "audit_operation")
	public AuditOperation getOperation() {
		return operation;
	}

	public void setOperation(AuditOperation operation) {
		this.operation = operation;
	}

	@Column(name = "user_name")
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Kept as a large text column through the Hibernate CLOB string type, so this mapping sets no
	 * length limit on the change text.
	 */
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	@Column(name = "change")
	public String getChange() {
		return change;
	}

	public void setChange(String change) {
		this.change = change;
	}

	@ElementCollection
	@CollectionTable(name = "audit_customer")
	public List<Integer> getCustomers() {
		return customers;
	}

	public void setCustomers(List<Integer> customers) {
		this.customers = customers;
	}

	@Column(name = "branch_id")
	public Long getBranchId() {
		return branchId;
	}

	public void setBranchId(Long branchId) {
		this.branchId = branchId;
	}
}
