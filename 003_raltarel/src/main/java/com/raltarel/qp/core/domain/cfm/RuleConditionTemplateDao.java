/*
 * Local EJB contract for reading condition templates by rule type, by rule type plus description,
 * or by condition class plus description. The last two are single-row lookups that can throw
 * QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface RuleConditionTemplateDao extends Dao<RuleConditionTemplateJpa>{

	List<RuleConditionTemplateJpa> getConditionTemplates(RuleType ruleType);

	RuleConditionTemplateJpa getConditionTemplate(RuleType ruleType, String description) throws QException;

	RuleConditionTemplateJpa findByConditionClassAndDescription(String implementation, String description) throws QException;
}
