/*
 * Maps a handler script, its implementation type and a checksum to the cm_handler_definitions
 * table as a cacheable entity. JPA reads and writes it through the annotated getters, so mapping
 * changes belong on the getters, not the fields. The two-argument constructor leaves id and
 * checksum unset; the id is assigned by the table generator on insert.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.api.handlers.HandlerDefinition;
import com.raltarel.qp.api.handlers.HandlerImplementationType;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.Type;

/**
 * A JQL handler definition.
 */
@Entity
@Table(name = "cm_handler_definitions")
@Cacheable
public class HandlerDefinitionJpa implements Serializable, HandlerDefinition {

	private Integer id;

	/**
	 * Stored in the unique checksum column, so no two rows can hold the same value, even for
	 * different implementations whose hashes are equal.
	 */
	private Integer hashCode;

	private HandlerImplementationType handlerImplementationType;

	private String implementation;

	public HandlerDefinitionJpa() {
	}

	public HandlerDefinitionJpa(HandlerImplementationType handlerImplementationType, String implementation) {
		this.handlerImplementationType = handlerImplementationType;
		this.implementation = implementation;
	}

	/**
	 * allocationSize 1 makes each insert take the next single value from the handler_definitions
	 * row of the id_gen table.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
	@TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "handler_definitions", allocationSize = 1)
	@Column(name = "id")
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Column(name = "checksum", unique = true)
	public Integer getHashCode() {
		return hashCode;
	}

	public void setHashCode(Integer hashCode) {
		this.hashCode = hashCode;
	}

	@Column(name = "handler_type")
	@Enumerated(EnumType.STRING)
	public HandlerImplementationType getHandlerImplementationType() {
		return handlerImplementationType;
	}

	public void setHandlerImplementationType(HandlerImplementationType handlerImplementationType) {
		this.handlerImplementationType = handlerImplementationType;
	}

	/**
	 * Script text of any length, stored as a CLOB through Hibernate's StringClobType.
	 */
	@Basic
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	@Column(name = "implementation")
	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}
	
	/**
	 * Returns String.hashCode of the text, or 0 for null; for "ab" that is 97 * 31 + 98 = 3105.
	 */
	public static final Integer createId(String implementation) {
		return implementation != null ? implementation.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "HandlerDefinitionJpa{" + "id=" + id + ", hashCode=" + hashCode + ", handlerImplementationType="
				+ handlerImplementationType + ", implementation='" + implementation + '\'' + '}';
	}
}
