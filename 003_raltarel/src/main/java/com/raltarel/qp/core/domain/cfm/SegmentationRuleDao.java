/*
 * Local EJB contract for finding the segmentation rules that use a given condition template.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface SegmentationRuleDao extends Dao<SegmentationRuleJpa> {
	List<SegmentationRuleJpa> getSegmentationRulesByRuleConditionTemplate(RuleConditionTemplateJpa conditionTemplateJpa)
		throws QException;
}
