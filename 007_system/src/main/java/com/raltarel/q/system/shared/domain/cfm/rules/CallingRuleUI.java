/*
 * Carries one calling rule of a work profile between the GWT client and the server: the id of its
 * action, the queues it calls from and its conditions. Both lists start empty and are handed out
 * live, so callers fill them in place.
 */
package com.raltarel.q.system.shared.domain.cfm.rules;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import java.util.ArrayList;
import java.util.List;

/**
 * A calling rule of a work profile: the action, the queues it calls from and its conditions.
 */
public class CallingRuleUI implements IsSerializable {

    private Integer id;
    private Integer actionId;
    /**
     * Order is kept as added; because QueueUI equality may rest on the name, contains and remove
     * on this list match queues by id or by name.
     */
    private List<QueueUI> queues = new ArrayList<QueueUI>();
    private List<RuleConditionUI> conditions = new ArrayList<RuleConditionUI>();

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

    public List<QueueUI> getQueues() {
        return queues;
    }

    public void setQueues(List<QueueUI> queues) {
        this.queues = queues;
    }

    public List<RuleConditionUI> getConditions() {
        return conditions;
    }

    public void setConditions(List<RuleConditionUI> conditions) {
        this.conditions = conditions;
    }
}
