/*
 * Declares local lookups of rule action templates, either as lists filtered by RuleType or
 * unfiltered, or as a single template found by description and type or by action class and
 * command. Only the single-template lookups declare QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface RuleActionTemplateDao extends Dao<RuleActionTemplateJpa> {
    List<RuleActionTemplateJpa> getActionTemplates(RuleType ruleType);
    List<RuleActionTemplateJpa> getAllActionTemplates();
    RuleActionTemplateJpa findRuleActionTemplate(String actionDescription, RuleType type) throws QException;

    RuleActionTemplateJpa findByActionClassAndCommand(String actionClass, String command) throws QException;
    
}
