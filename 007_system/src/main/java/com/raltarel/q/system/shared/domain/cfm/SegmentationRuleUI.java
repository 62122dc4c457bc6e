/*
 * Carries one segmentation rule: a name, a list of conditions and the queue it targets, along with
 * an id and a deleted flag. The validation annotations express the form rules and report message
 * keys rather than text.
 */
package com.raltarel.q.system.shared.domain.cfm;

import com.em.validation.client.constraints.NotEmpty;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleConditionUI;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class SegmentationRuleUI implements IsSerializable {

    private Integer id;
    /**
     * A null name fails only the NotNull check, while an empty string fails the Size check, since
     * the minimum length is 1; 101 characters is one too many.
     */
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String name;

    /**
     * At least one condition is required, so a new rule fails validation until a condition is
     * added to the default empty list.
     */
    @NotEmpty(message = "error.gui.queuingprofile.rules.conditions.missing")
    private List<RuleConditionUI> conditions = new ArrayList<>();
    private QueueUI queue;
    /**
     * Plain flag; nothing in this class filters deleted rules out of a list.
     */
    private boolean deleted;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RuleConditionUI> getConditions() {
        return conditions;
    }

    public void setConditions(List<RuleConditionUI> conditions) {
        this.conditions = conditions;
    }

    public QueueUI getQueue() {
        return queue;
    }

    public void setQueue(QueueUI queue) {
        this.queue = queue;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

}
