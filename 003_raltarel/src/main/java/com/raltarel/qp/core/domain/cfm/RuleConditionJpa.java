/*
 * Maps one row of rule_conditions: a condition that points to its template and stores its values
 * in a character LOB, read and written as a String.
 */
package com.raltarel.qp.core.domain.cfm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.Type;

@Entity
@Table(name="rule_conditions")
public class RuleConditionJpa{
	private Integer id;
	private RuleConditionTemplateJpa conditonTemplate;
	private String values;
	
	/**
	 * Ids come from the id_gen row keyed "rule_conditions", and allocationSize 50 lets the
	 * provider reserve 50 ids per trip to that table.
	 */
	@Id
	@GeneratedValue(strategy =GenerationType.TABLE, generator="central_seq_table")
	@TableGenerator(name="central_seq_table", table="id_gen", pkColumnName="id_name", valueColumnName="id_val", pkColumnValue="rule_conditions", allocationSize=50)
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	/**
	 * The annotations sit on the getters, so JPA uses property access and the property is named
	 * "conditonTemplate" exactly as spelled. The query in SegmentationRuleJpaDao depends on that
	 * name.
	 */
	@ManyToOne
	public RuleConditionTemplateJpa getConditonTemplate() {
		return conditonTemplate;
	}
	public void setConditonTemplate(RuleConditionTemplateJpa conditonTemplate) {
		this.conditonTemplate = conditonTemplate;
	}
	@Lob
	@Column(name="condition_values")
	@Type(type = "org.hibernate.type.MaterializedClobType")
	public String getValues() {
		return values;
	}
	public void setValues(String values) {
		this.values = values;
	}
	

	
}
