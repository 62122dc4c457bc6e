/*
 * Converts a stored work profile and its calling rules into connector transfer objects.
 * createWorkProfileConfiguration copies the profile id and name and delegates to
 * createCallingRules. That method builds each rule's queue list and its condition list, with each
 * condition's parameter list, then sets the default rule's order and sorts the rules. The default
 * rule's order is assigned only after the loop has seen every stored order, so sorting has to come
 * last. The class holds no fields, so calls share no state.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.CallingRule;
import com.raltarel.qp.api.connectors.dto.CallingRuleCondition;
import com.raltarel.qp.api.connectors.dto.CallingRuleConditionParameter;
import com.raltarel.qp.api.connectors.dto.CallingRuleQueue;
import com.raltarel.qp.api.connectors.dto.WorkProfileConfiguration;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleConditionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleToQueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.RuleConditionParameter;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WorkProfileUtil {

    public WorkProfileConfiguration createWorkProfileConfiguration(WorkProfileJpa workProfileJpa) {
        WorkProfileConfiguration result = new WorkProfileConfiguration(workProfileJpa.getId(), workProfileJpa.getName());

        List<CallingRule> callingRules = createCallingRules(workProfileJpa);
        result.setCallingRules(callingRules);
        return result;
    }

    /**
     * Builds the calling rules in execution order. A stored order of 0 marks the default rule.
     * Every other rule is shifted down by one, and the default takes the highest stored order, so
     * it sorts last. For example, stored orders 0, 1, 2 and 3 become 0, 1 and 2, with the default
     * at 3. If the profile holds no rule with order 0, no default rule is placed last.
     */
    protected List<CallingRule> createCallingRules(WorkProfileJpa workProfileJpa) {
        List<CallingRule> callingRules = new ArrayList<CallingRule>();
        CallingRule defaultCallingRule = null;
        // Starts at 0, so a profile whose only rule is the default leaves that rule at order 0.
        int maxCallingRuleOrder = 0;

        for (CallingRuleJpa callingRuleJpa : workProfileJpa.getCallingRules()) {
            CallingRule callingRule = new CallingRule();
            callingRule.setClassName(callingRuleJpa.getClassName());
            // If more than one stored rule has order 0, each one is still added to the list, but
            // only the last one seen is held as the default and reassigned after the loop.
            if (callingRuleJpa.getCallingRuleOrder() == 0) {
                defaultCallingRule = callingRule;
            } else {
                // Shifting by one makes room at the top. Stored orders 2 and 5 become 1 and 4,
                // while the maximum remembered is the unshifted 5.
                callingRule.setCallingRuleOrder(callingRuleJpa.getCallingRuleOrder() - 1);
                if (callingRuleJpa.getCallingRuleOrder() > maxCallingRuleOrder) {
                    maxCallingRuleOrder = callingRuleJpa.getCallingRuleOrder();
                }
            }

            List<CallingRuleQueue> callingRuleQueues = createCallingRuleQueues(callingRuleJpa);
            callingRule.setCallingRuleQueues(callingRuleQueues);

            List<CallingRuleCondition> callingRuleConditions = createCallingRuleConditions(callingRuleJpa);
            callingRule.setCallingRuleConditions(callingRuleConditions);

            callingRules.add(callingRule);
        }
        // ensure that default calling rule is executed last
        if (defaultCallingRule != null) {
            // The unshifted maximum is always one above every shifted order, so the default sorts
            // after the other rules. With stored orders 0, 2 and 5, the others end at 1 and 4 and
            // the default at 5.
            defaultCallingRule.setCallingRuleOrder(maxCallingRuleOrder);
        }
        // Must run after the default's order is set, since the comparator reads the final orders.
        sortCallingRulesBasedOnOrder(callingRules);
        return callingRules;
    }

    protected List<CallingRuleQueue> createCallingRuleQueues(CallingRuleJpa callingRuleJpa) {
        List<CallingRuleQueue> callingRuleQueues = new ArrayList<CallingRuleQueue>();
        for (CallingRuleToQueueTemplateJpa callingRuleToQueueTemplateJpa : callingRuleJpa
                .getCallingRuleToQueueTemplates()) {
            CallingRuleQueue callingRuleQueue = new CallingRuleQueue();
            // Name, original id and service level come from the linked queue template. The queue
            // order comes from the link itself, so one template can sit at different positions in
            // different rules.
            callingRuleQueue.setName(callingRuleToQueueTemplateJpa.getQueueTemplate().getName());
            callingRuleQueue.setOrigId(callingRuleToQueueTemplateJpa.getQueueTemplate().getOrigId());
            callingRuleQueue.setQueueOrder(callingRuleToQueueTemplateJpa.getQueueOrder());
            callingRuleQueue.setServiceLevel(callingRuleToQueueTemplateJpa.getQueueTemplate().getServiceLevel());
            callingRuleQueues.add(callingRuleQueue);
        }
        // The queues keep the iteration order of the stored links. They are not sorted by queue
        // order here.
        return callingRuleQueues;
    }

    protected void sortCallingRulesBasedOnOrder(List<CallingRule> callingRules) {
        Collections.sort(callingRules, new CallingRuleComparator());
    }

    private class CallingRuleComparator implements Comparator<CallingRule> {

        @Override
        public int compare(CallingRule cr1, CallingRule cr2) {
            // Sorts ascending by calling rule order, so lower orders run first.
            return (cr1.getCallingRuleOrder() > cr2.getCallingRuleOrder()) ? 1 : -1;
        }

    }

    protected List<CallingRuleCondition> createCallingRuleConditions(CallingRuleJpa callingRuleJpa) {
        List<CallingRuleCondition> callingRuleConditions = new ArrayList<CallingRuleCondition>();
        // A null or empty condition collection yields an empty list, never null.
        if (callingRuleJpa.getConditions() != null && callingRuleJpa.getConditions().size() > 0) {
            for (CallingRuleConditionJpa callingRuleConditionJpa : callingRuleJpa.getConditions()) {
                CallingRuleCondition callingRuleCondition = new CallingRuleCondition();
                callingRuleCondition.setClassName(callingRuleConditionJpa.getClassName());
                List<CallingRuleConditionParameter> callingRuleConditionParameters = createCallingRuleConditionParameter(
                        callingRuleConditionJpa);
                callingRuleCondition.setParameterList(callingRuleConditionParameters);

                callingRuleConditions.add(callingRuleCondition);

            }
        }
        return callingRuleConditions;
    }

    protected List<CallingRuleConditionParameter> createCallingRuleConditionParameter(
            CallingRuleConditionJpa callingRuleConditionJpa) {
        // Unlike the condition list, this stays null when the stored parameter list is null or
        // empty. A condition with no parameters therefore carries a null parameter list, and
        // callers must handle that.
        List<CallingRuleConditionParameter> callingRuleConditionParameters = null;
        if (callingRuleConditionJpa.getParameterList() != null
                && callingRuleConditionJpa.getParameterList().size() > 0) {
            callingRuleConditionParameters = new ArrayList<CallingRuleConditionParameter>();
            for (RuleConditionParameter ruleConditionParameter : callingRuleConditionJpa.getParameterList()) {
                CallingRuleConditionParameter callingRuleConditionParameter = new CallingRuleConditionParameter();
                callingRuleConditionParameter.setName(ruleConditionParameter.getName());
                callingRuleConditionParameter.setType(ruleConditionParameter.getType());
                // Name, type and value are copied as stored, without conversion.
                callingRuleConditionParameter.setValue(ruleConditionParameter.getValue());
                callingRuleConditionParameters.add(callingRuleConditionParameter);
            }
        }
        return callingRuleConditionParameters;
    }
    
}
