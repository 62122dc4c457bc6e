/*
 * Maps an event definition row of cm_event_definitions, pairing an event name with its EventType.
 * The annotations on the getters mean JPA reads and writes through the accessors, and Serializable
 * lets instances be passed as values.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.api.event.EventType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * A JQL event definition: a name within a type.
 */
@Entity
@Table(name = "cm_event_definitions")
public class EventDefinitionJpa implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String eventName;
	private EventType eventType;

	/**
	 * Each insert takes the next value from the event_definitions row of id_gen, since
	 * allocationSize is 1.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
	@TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "event_definitions", allocationSize = 1)
	@Column(name = "id")
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Column(name = "event_name")
	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * Saved as the EventType constant's name, so renaming a constant breaks rows already stored.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "event_type")
	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}
}
