/*
 * Persists a template for a rule action: a required description, an action class name held as
 * plain text, a command string and the RuleType the action applies to. It has no relations. The
 * class name is only stored here and is neither loaded nor checked.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.domain.RuleType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "rule_action_template")
public class RuleActionTemplateJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn from the id_gen row keyed rule_action_templates, in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "rule_action_templates", allocationSize = 50)
    private Integer id;

    @Column(name = "description", nullable = false)
    private String description;

    /**
     * Kept as a string, so renaming or moving the named class leaves saved rows pointing at the
     * old name.
     */
    @Column(name = "action_class")
    private String actionClass;

    /**
     * Nullable free text, stored as given without parsing.
     */
    @Column(name = "command")
    private String command;

    /**
     * Stored by RuleType constant name, so renaming a constant leaves saved rows that no longer
     * match.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "rule_type")
    private RuleType ruleType;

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

    public String getActionClass() {
        return actionClass;
    }

    public void setActionClass(String actionClass) {
        this.actionClass = actionClass;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }
}
