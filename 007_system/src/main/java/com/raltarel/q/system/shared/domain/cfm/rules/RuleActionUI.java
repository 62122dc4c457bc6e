/*
 * Carries one action a calling rule can choose, an id with its description, between the GWT client
 * and the server; CallingRuleUI refers to it through its id.
 */
package com.raltarel.q.system.shared.domain.cfm.rules;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An action a calling rule can take; showQueues is set for actions that call in a defined queue order.
 */
public class RuleActionUI implements IsSerializable {

    private Integer id;
    private String description;
    /**
     * A primitive, so it is false until setShowQueues is called.
     */
    private boolean showQueues;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isShowQueues() {
        return showQueues;
    }

    public void setShowQueues(boolean showQueues) {
        this.showQueues = showQueues;
    }
}
