/*
 * Holds a rule action template's id, command, description, the name of an action class and its
 * RuleType.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;

public class RuleActionTemplateDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    /**
     * Free text, not parsed or checked here.
     */
    private String command;
    private String description;
    /**
     * A class name kept as text; nothing here loads the class or checks that it exists.
     */
    private String actionClass;
    /**
     * Stored without any link to actionClass, so the two are set independently.
     */
    private RuleType ruleType;

    public RuleActionTemplateDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getActionClass() {
        return actionClass;
    }

    public void setActionClass(String actionClass) {
        this.actionClass = actionClass;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }
}
