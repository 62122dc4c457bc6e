/*
 * Holds the choices offered when editing a queuing profile. These are condition templates for
 * segmentation rules, condition templates for calling rules, and action templates for calling
 * rules. getQueuingProfileOptions fills each one from the template DAOs using the matching rule
 * type.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;

import java.util.List;

public class QueuingProfileOptionsDto {
	private List<RuleConditionTemplateJpa> segmentationTemplates;
	/**
	 * After getQueuingProfileOptions runs, this list also includes any called-visits templates it
	 * just created.
	 */
	private List<RuleConditionTemplateJpa> callingTemplates;
	private List<RuleActionTemplateJpa> callingActions;
	public List<RuleConditionTemplateJpa> getSegmentationTemplates() {
		return segmentationTemplates;
	}
	public void setSegmentationTemplates(List<RuleConditionTemplateJpa> segmentationTemplates) {
		this.segmentationTemplates = segmentationTemplates;
	}
	public List<RuleConditionTemplateJpa> getCallingTemplates() {
		return callingTemplates;
	}
	public void setCallingTemplates(List<RuleConditionTemplateJpa> callingTemplates) {
		this.callingTemplates = callingTemplates;
	}
	public List<RuleActionTemplateJpa> getCallingActions() {
		return callingActions;
	}
	public void setCallingActions(List<RuleActionTemplateJpa> callingActions) {
		this.callingActions = callingActions;
	}
}
