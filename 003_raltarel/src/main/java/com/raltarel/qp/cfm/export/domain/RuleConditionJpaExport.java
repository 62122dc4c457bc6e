/*
 * Exports a RuleConditionJpa as its values plus the description and rule type of its condition
 * template, in place of the template object itself. The id and template accessors return null or
 * discard their argument, and Jackson ignores them.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;

public class RuleConditionJpaExport extends RuleConditionJpa{
	
	private RuleType ruleConditionTemplateType;
	private String ruleConditionTemplateDescription;

	public RuleConditionJpaExport() {
	}

	/**
	 * The condition template must be non-null, because both template fields are read from it
	 * without a check.
	 */
	public RuleConditionJpaExport(RuleConditionJpa ruleCondition) {
		super.setValues(ruleCondition.getValues());
		this.ruleConditionTemplateDescription = ruleCondition.getConditonTemplate().getDescription();
		this.ruleConditionTemplateType = ruleCondition.getConditonTemplate().getRuleType();
	}

	@JsonIgnore
	@Override
	public Integer getId() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setId(Integer id) {
	}

	@JsonIgnore
	@Override
	public RuleConditionTemplateJpa getConditonTemplate() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setConditonTemplate(RuleConditionTemplateJpa conditonTemplate) {
	}

	public RuleType getRuleConditionTemplateType() {
		return ruleConditionTemplateType;
	}

	public String getRuleConditionTemplateDescription() {
		return ruleConditionTemplateDescription;
	}
}
