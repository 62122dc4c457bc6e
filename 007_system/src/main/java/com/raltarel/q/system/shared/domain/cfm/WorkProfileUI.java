/*
 * Models a work profile: a validated name, one default calling rule and a list of exception rules,
 * plus an id and a deleted flag, in a form GWT RPC can transfer. Equality is overridden so two
 * instances match on id when both have one, and otherwise on name.
 */
package com.raltarel.q.system.shared.domain.cfm;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.q.system.shared.domain.cfm.rules.CallingRuleUI;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class WorkProfileUI implements IsSerializable {

    private Integer id;
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String name;
    /**
     * Starts as a new CallingRuleUI, so every profile has a default rule object unless a setter
     * stores null.
     */
    private CallingRuleUI defaultRule = new CallingRuleUI();
    private List<CallingRuleUI> exceptionRules = new ArrayList<>();
    private boolean deleted;

    /**
     * GWT RPC needs a no-argument constructor to rebuild an instance.
     */
    public WorkProfileUI() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Sets only the name, so the id stays null and equals compares such profiles by name.
     */
    public WorkProfileUI(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CallingRuleUI getDefaultRule() {
        return defaultRule;
    }

    public void setDefaultRule(CallingRuleUI defaultRule) {
        this.defaultRule = defaultRule;
    }

    public List<CallingRuleUI> getExceptionRules() {
        return exceptionRules;
    }

    public void setExceptionRules(List<CallingRuleUI> exceptionRules) {
        this.exceptionRules = exceptionRules;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    // Compares by id when both have one, otherwise by name
    @Override
    public boolean equals(Object obj) {
        // Stays false when the argument is not a WorkProfileUI, and when neither the pair of ids
        // nor the pair of names is fully set.
        boolean equals = false;
        if (obj instanceof WorkProfileUI) {
            WorkProfileUI other = (WorkProfileUI) obj;
            // Example: ids 5 and 5 with names A and B are equal; id 5 against a null id, with
            // names A and A, falls through to the names and is equal; ids 5 and 6 give false even
            // when the names match.
            if (id != null && other.getId() != null) {
                equals = id.equals(other.getId());
            } else if (name != null && other.getName() != null) {
                equals = name.equals(other.getName());
            }
        }
        return equals;
    }

}
