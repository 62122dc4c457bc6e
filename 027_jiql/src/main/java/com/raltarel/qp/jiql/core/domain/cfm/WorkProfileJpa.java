/*
 * JPA entity for a row of cfm_work_profile, holding a generated id, an original id, a name and an
 * ordered list of calling rules. Mapping annotations sit on the getters, so the provider accesses
 * state through these properties; @Cacheable lets the entity enter the second-level cache when the
 * shared cache mode allows it.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

@Entity
@Table(name = "cfm_work_profile")
@Cacheable
public class WorkProfileJpa {

	private Integer id;
	private Integer origId;
	private String name;
	private List<CallingRuleJpa> callingRules;

	/**
	 * No-argument constructor the JPA provider uses to instantiate loaded rows.
	 */
	public WorkProfileJpa() {
	}

	public WorkProfileJpa(String name, Integer origId) {
		this.name = name;
		this.origId = origId;
	}

	public WorkProfileJpa(String name, Integer origId, List<CallingRuleJpa> callingRules) {
		this.name = name;
		this.origId = origId;
		this.callingRules = callingRules;
	}

	/**
	 * Ids come from the id_gen row whose id_name is work_profiles; with allocationSize 1, each new
	 * entity advances id_val by one.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
	@TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "work_profiles", allocationSize = 1)
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	@Column(name="orig_id")
	public Integer getOrigId() {
		return origId;
	}
	
	public void setOrigId(Integer origId) {
		this.origId = origId;
	}

	@Column(name="name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The relationship is owned by CallingRuleJpa's workProfile property; rules load sorted
	 * ascending by callingRuleOrder.
	 */
	@OneToMany(mappedBy = "workProfile")
	@OrderBy("callingRuleOrder ASC")
	public List<CallingRuleJpa> getCallingRules() {
		return callingRules;
	}

	public void setCallingRules(List<CallingRuleJpa> callingRules) {
		this.callingRules = callingRules;
	}

	/**
	 * Kept out of the mapping. Creates the list lazily when null. It changes only this side; the
	 * rule's own workProfile reference is what the mapping stores.
	 */
	@Transient
	public void addCallingRule(CallingRuleJpa callingRule) {
		if (callingRules == null) {
			callingRules = new ArrayList<>();
		}
		callingRules.add(callingRule);
	}

}
