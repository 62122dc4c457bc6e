/*
 * Converts calling rules, segmentation rules, rule conditions and action templates between
 * persistence entities and API transfer objects, and hands each queue to a QueueTransformer.
 * Condition values are a JSON string on the entity and a string map on the transfer object, and
 * Jackson converts them in each direction. A calling rule reads its queues through a sorting DAO
 * rather than from the entity. A segmentation rule resolves each condition's template by id
 * through a template DAO, so the caller must pass in the DAO for both conversions.
 */
package com.raltarel.qp.cfm.manager.transform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.domain.CallingRuleDto;
import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.api.domain.RuleActionTemplateDto;
import com.raltarel.qp.api.domain.RuleConditionDto;
import com.raltarel.qp.api.domain.SegmentationDto;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingDao;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleTransformer {

    /**
     * Created once in the constructor and reused for every queue conversion in this class.
     */
    private QueueTransformer queueTransformer;

    public RuleTransformer() {
        queueTransformer = new QueueTransformer();
    }

    /**
     * Copies the id and converts each condition. The queue list is loaded from queueRuleSortingDao
     * by rule id rather than read from the entity, so the queue order in the DTO is the order that
     * DAO returns.
     */
    public CallingRuleDto callingRuleJpaToDto(CallingRuleJpa ruleJpa, QueueRuleSortingDao queueRuleSortingDao)
        throws QException {
        CallingRuleDto rule = new CallingRuleDto();
        rule.setId(ruleJpa.getId());

        List<RuleConditionDto> conditions = new ArrayList<>();
        for (RuleConditionJpa conditionJpa : ruleJpa.getConditions()) {
            RuleConditionDto conditionDto = conditionJpaToDto(conditionJpa);
            conditions.add(conditionDto);
        }
        rule.setConditions(conditions);

        // For a rule without an action, actionId stays unset on the DTO.
        if (ruleJpa.getAction() != null) {
            rule.setActionId(ruleJpa.getAction().getId());
        }

        List<QueueJpa> queues = queueRuleSortingDao.getQueuesSortedForRule(ruleJpa.getId());
        List<QueueDTO> queueDtos = new ArrayList<>();
        for (QueueJpa queueuJpa : queues) {
            QueueDTO queueDto = queueTransformer.jpaToDto(queueuJpa);
            queueDtos.add(queueDto);
        }

        rule.setQueues(queueDtos);

        return rule;
    }

    public SegmentationDto segmentationRuleJpaToDto(SegmentationRuleJpa jpa) {
        SegmentationDto dto = new SegmentationDto();

        dto.setId(jpa.getId());
        dto.setName(jpa.getName());

        List<RuleConditionDto> conditions = new ArrayList<>();
        for (RuleConditionJpa conditionJpa : jpa.getConditions()) {
            RuleConditionDto conditionDto = conditionJpaToDto(conditionJpa);
            conditions.add(conditionDto);
        }
        dto.setConditions(conditions);

        // The queue is converted without a null check, so a segmentation with no queue fails
        // inside QueueTransformer.jpaToDto with a NullPointerException.
        QueueDTO queue = queueTransformer.jpaToDto(jpa.getQueue());
        dto.setQueue(queue);

        return dto;
    }

    /**
     * Looks up each condition template by its id through the DAO and casts it to
     * RuleConditionTemplateJpa. The queue is rebuilt from the DTO as a new entity rather than
     * loaded, so it holds only the fields carried by the DTO.
     */
    public SegmentationRuleJpa segmentationRuleDtoToJpa(SegmentationDto dto,
        RuleConditionTemplateDao ruleConditionTemplateDao) throws QException {
        SegmentationRuleJpa jpa = new SegmentationRuleJpa();

        jpa.setId(dto.getId());
        jpa.setName(dto.getName());

        List<RuleConditionJpa> conditionJpas = new ArrayList<>();
        for (RuleConditionDto conditionDto : dto.getConditions()) {
            RuleConditionTemplateJpa conditonTemplateJpa = (RuleConditionTemplateJpa) ruleConditionTemplateDao
                .findById(conditionDto.getConditionTemplateId());
            RuleConditionJpa conditionJpa = conditionDtoToJpa(conditionDto, conditonTemplateJpa);
            conditionJpas.add(conditionJpa);
        }
        jpa.setConditions(conditionJpas);

        QueueJpa queue = queueTransformer.dtoToJpa(dto.getQueue());
        jpa.setQueue(queue);

        return jpa;
    }

    /**
     * Stores the values map as JSON text. For example, a map with key a and value 1 is stored as
     * {"a":"1"}.
     */
    public RuleConditionJpa conditionDtoToJpa(RuleConditionDto conditionDto,
        RuleConditionTemplateJpa conditonTemplateJpa) {
        RuleConditionJpa conditionJpa = new RuleConditionJpa();

        conditionJpa.setId(conditionDto.getId());
        conditionJpa.setConditonTemplate(conditonTemplateJpa);

        // A new ObjectMapper is created on each call, so no mapper state is shared between
        // conversions.
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonValues = "";
        try {
            jsonValues = objectMapper.writeValueAsString(conditionDto.getValues());
        } catch (Exception e) {
            // keep the empty string on serialization failure
        }
        conditionJpa.setValues(jsonValues);

        return conditionJpa;
    }

    /**
     * A null input gives an empty list rather than null. Each element goes through the single-item
     * overload below.
     */
    public List<RuleActionTemplateDto> actionTemplateJpaToDto(List<RuleActionTemplateJpa> actionTemplates) {
        List<RuleActionTemplateDto> dtos = new ArrayList<>();
        if (actionTemplates != null) {
            for (RuleActionTemplateJpa jpa : actionTemplates) {
                dtos.add(actionTemplateJpaToDto(jpa));
            }
        }

        return dtos;
    }

    /**
     * Copies five fields with no null check, so a null template throws NullPointerException.
     */
    public RuleActionTemplateDto actionTemplateJpaToDto(RuleActionTemplateJpa actionTemplate) {
        RuleActionTemplateDto dto = new RuleActionTemplateDto();

        dto.setId(actionTemplate.getId());
        dto.setActionClass(actionTemplate.getActionClass());
        dto.setCommand(actionTemplate.getCommand());
        dto.setDescription(actionTemplate.getDescription());
        dto.setRuleType(actionTemplate.getRuleType());

        return dto;
    }

    /**
     * Reverses conditionDtoToJpa. The condition must have a template, because its id is read
     * directly.
     */
    private RuleConditionDto conditionJpaToDto(RuleConditionJpa jpa) {
        RuleConditionDto dto = new RuleConditionDto();

        dto.setId(jpa.getId());
        dto.setConditionTemplateId(jpa.getConditonTemplate().getId());

        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, String> values = new HashMap<>();
        try {
            // Text that does not parse ends in the catch and leaves the map empty. This includes
            // the empty string stored when serialization failed.
            values = objectMapper.readValue(jpa.getValues(), Map.class);
        } catch (Exception e) {
            // keep the empty map on parse failure
        }
        dto.setValues(values);

        return dto;
    }

}
