/*
 * Declares calling rule queries: rules for a given rule action template, and the rule ids for a
 * work profile, returned as a Set so each id appears once.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface CallingRuleDao extends Dao<CallingRuleJpa> {

    public List<CallingRuleJpa> getCallingRulesUsingRuleActionTemplate(RuleActionTemplateJpa ruleActionTemplate) throws QException;
    
    Set<Integer> getRuleIdsForWorkProfile(Integer workProfileId) throws QException;

}
