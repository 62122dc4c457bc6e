/*
 * JPA entity for a delivered service, mapped by property access. Its id comes from the
 * delivered_services key of the id_gen table. It stores the source orig id and a name, and links
 * outcomes many-to-many through a join table. The has_outcomes flag is raised only inside
 * setOutcomes. For that reason the constructor also routes its list through setOutcomes, so the
 * flag follows the list it was given.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Delivered service with its outcomes. hasOutcomes is a 0/1 flag kept beside the list, as in
 * ServiceJpa.
 */
@Entity
@Table(name = "cfm_delivered_service")
@Cacheable
public class DeliveredServiceJpa {

	private Integer id;
	private Integer origId;
	private String name;
	/**
	 * Starts at 0, so a new row without outcomes stores 0 rather than null.
	 */
	private Integer hasOutcomes = 0;
	private List<OutcomeJpa> outcomes;

	public DeliveredServiceJpa() {
	}

	/**
	 * The id stays null until the entity is persisted and drawn from the generator.
	 */
	public DeliveredServiceJpa(Integer origId, String name, List<OutcomeJpa> outcomes) {
		this.origId = origId;
		this.name = name;
		this.setOutcomes(outcomes);
	}

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
	@TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "delivered_services", allocationSize = 1)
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

	@Column(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "has_outcomes")
	public Integer getHasOutcomes() {
		return hasOutcomes;
	}

	public void setHasOutcomes(Integer hasOutcomes) {
		this.hasOutcomes = hasOutcomes;
	}

	@ManyToMany
	@JoinTable(name = "cfm_delivered_service_outcome",
		joinColumns = @JoinColumn(name = "delivered_service_id", referencedColumnName = "id"),
		inverseJoinColumns = @JoinColumn(name = "outcome_id", referencedColumnName = "id"))
	public List<OutcomeJpa> getOutcomes() {
		return outcomes;
	}

	/**
	 * A non-empty list sets the flag to 1; the flag is never cleared here.
	 */
	public void setOutcomes(List<OutcomeJpa> outcomes) {
		// e.g. a new object given an empty or null list keeps 0, while one given two outcomes gets
		// 1.
		if (outcomes != null && outcomes.size() > 0) {
			hasOutcomes = 1;
		}
		this.outcomes = outcomes;
	}
}
