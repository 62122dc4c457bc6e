/*
 * Maps a named segmentation rule that owns an ordered list of conditions and exactly one queue.
 * Conditions are linked through the segmentation_rules_conditions join table, and the queue
 * through a required one-to-one. Both cascade every operation, so persisting, merging or removing
 * a rule does the same to its conditions and its queue.
 */
package com.raltarel.qp.core.domain.cfm;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "segmentation_rules")
public class SegmentationRuleJpa {
	
	private Integer id;
	private String name;
	private List<RuleConditionJpa> conditions;
	private QueueJpa queue;
	
	/**
	 * Uses the same generator setup as the other entities, but its row in id_gen is keyed
	 * "segmentation_rules" and ids are drawn in blocks of 50.
	 */
	@Id
	@GeneratedValue(strategy =GenerationType.TABLE, generator="central_seq_table")
	@TableGenerator(name="central_seq_table", table="id_gen", pkColumnName="id_name", valueColumnName="id_val", pkColumnValue="segmentation_rules", allocationSize=50)
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	@Column(name = "name", nullable = false)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	 /**
	  * With orphanRemoval, dropping a condition from this list deletes the condition row itself,
	  * not just its link in the join table.
	  */
	 @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	    @JoinTable(name = "segmentation_rules_conditions",
	        joinColumns = {
	            @JoinColumn(name = "rule_id")
	        },
	        inverseJoinColumns = {
	            @JoinColumn(name = "condition_id")
	        }
	    )
	public List<RuleConditionJpa> getConditions() {
		return conditions;
	}
	public void setConditions(List<RuleConditionJpa> conditions) {
		this.conditions = conditions;
	}
	@OneToOne(cascade = {CascadeType.ALL}, optional = false)
	public QueueJpa getQueue() {
		return queue;
	}
	public void setQueue(QueueJpa queue) {
		this.queue = queue;
	}

}
