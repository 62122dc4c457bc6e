/*
 * Converts a work profile entity into its transfer object. It copies the id and name and turns
 * each calling rule into a DTO through RuleTransformer, which uses the caller's
 * QueueRuleSortingDao to load each rule's sorted queues.
 */
package com.raltarel.qp.cfm.manager.transform;

import com.raltarel.qp.api.domain.CallingRuleDto;
import com.raltarel.qp.api.domain.WorkProfileDto;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

public class WorkProfileTransformer {

    private QueueTransformer queueTransformer;
    private RuleTransformer ruleTransformer;

    public WorkProfileTransformer() {
        queueTransformer = new QueueTransformer();
        ruleTransformer = new RuleTransformer();
    }

    public WorkProfileDto jpaToDto(WorkProfileJpa jpa, QueueRuleSortingDao queueRuleSortingDao) throws QException {
        WorkProfileDto dto = new WorkProfileDto();
        dto.setId(jpa.getId());
        dto.setName(jpa.getName());

        List<CallingRuleDto> rules = new ArrayList<>();

        // Rules keep the entity's list order. A QException raised while converting any rule stops
        // the whole conversion.
        for (CallingRuleJpa ruleJpa : jpa.getRules()) {
            CallingRuleDto rule = ruleTransformer.callingRuleJpaToDto(ruleJpa, queueRuleSortingDao);
            rules.add(rule);
        }
        dto.setRules(rules);

        return dto;
    }
}
