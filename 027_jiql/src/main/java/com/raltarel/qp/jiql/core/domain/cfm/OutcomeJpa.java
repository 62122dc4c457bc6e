/*
 * Persists an outcome to the cached cfm_outcome table. The annotations sit on the getters, so JPA
 * uses property access and goes through the getters and setters.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Outcome of a service or delivered service, identified towards central by its code.
 */
@Entity
@Table(name = "cfm_outcome")
@Cacheable
public class OutcomeJpa {

	private Integer id;
	private Integer origId;
	private Integer code;
	private String name;

	/**
	 * JPA needs this no-argument constructor to build instances when it loads rows.
	 */
	public OutcomeJpa() {
	}

	/**
	 * Builds an unsaved outcome whose id stays null until the table generator assigns one on
	 * persist.
	 */
	public OutcomeJpa(Integer code, String name, Integer origId) {
		this.code = code;
		this.name = name;
		this.origId = origId;
	}

	/**
	 * Ids come from the outcomes row of id_gen, one per insert because allocationSize is 1.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
	@TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "outcomes", allocationSize = 1)
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Column(name = "orig_id")
	public Integer getOrigId() {
		return origId;
	}

	public void setOrigId(Integer origId) {
		this.origId = origId;
	}

	@Column(name = "code")
	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	@Column(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
