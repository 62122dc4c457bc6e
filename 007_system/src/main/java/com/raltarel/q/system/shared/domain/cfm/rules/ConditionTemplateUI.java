/*
 * Carries one condition template, an id with its description, between the GWT client and the
 * server; RuleConditionUI refers to it through its id.
 */
package com.raltarel.q.system.shared.domain.cfm.rules;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A condition template a rule condition can use.
 */
public class ConditionTemplateUI implements IsSerializable {

    private Integer id;
    private String description;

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
}
