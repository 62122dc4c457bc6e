/*
 * Copies a RuleActionTemplateJpa's description, command, rule type and action class for export.
 * The id is left unset and hidden from Jackson in both directions by the @JsonIgnore overrides,
 * which otherwise just delegate.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;

public class RuleActionTemplateJpaExport extends RuleActionTemplateJpa{

	public RuleActionTemplateJpaExport() {
	}

	public RuleActionTemplateJpaExport(RuleActionTemplateJpa ruleActionTemplate) {
		setDescription(ruleActionTemplate.getDescription());
		setCommand(ruleActionTemplate.getCommand());
		setRuleType(ruleActionTemplate.getRuleType());
		setActionClass(ruleActionTemplate.getActionClass());
	}

	@JsonIgnore
	@Override
	public Integer getId() {
		return super.getId();
	}

	@JsonIgnore
	@Override
	public void setId(Integer id) {
		super.setId(id);
	}
}
