/*
 * Groups a calling rule's id, its action id, its conditions and the queues it covers. Both lists
 * start empty and are handed out as live references, so callers can fill them in place or replace
 * them whole through the setters.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallingRuleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    /**
     * Plain integer with no link checked here to any action object.
     */
    private Integer actionId;
    /**
     * Empty by default, so code that iterates over a new rule sees no conditions rather than null.
     */
    private List<RuleConditionDto> conditions = new ArrayList<>();
    private List<QueueDTO> queues = new ArrayList<>();

    public CallingRuleDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getActionId() {
        return actionId;
    }

    public void setActionId(Integer actionId) {
        this.actionId = actionId;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<RuleConditionDto> getConditions() {
        return conditions;
    }

    public void setConditions(List<RuleConditionDto> conditions) {
        this.conditions = conditions;
    }

    public List<QueueDTO> getQueues() {
        return queues;
    }

    public void setQueues(List<QueueDTO> queues) {
        this.queues = queues;
    }
}
