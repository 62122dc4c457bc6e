/*
 * Copies a RuleConditionTemplateJpa's condition class, description and rule type for export. getId
 * always returns null, setId discards its value, and both are hidden from Jackson.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;

public class RuleConditionTemplateJpaExport extends RuleConditionTemplateJpa{

	public RuleConditionTemplateJpaExport() {
	}

	public RuleConditionTemplateJpaExport(RuleConditionTemplateJpa ruleConditionTemplate) {
		super.setConditionClass(ruleConditionTemplate.getConditionClass());
		super.setDescription(ruleConditionTemplate.getDescription());
		super.setRuleType(ruleConditionTemplate.getRuleType());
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
}
