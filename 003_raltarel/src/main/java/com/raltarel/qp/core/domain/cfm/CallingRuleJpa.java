/*
 * Maps a calling rule in calling_rules. Its ordered conditions are linked through the
 * calling_rules_conditions join table, and its action is one rule action template that many rules
 * may share.
 */
package com.raltarel.qp.core.domain.cfm;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "calling_rules")
public class CallingRuleJpa {

    private Integer id;
    private List<RuleConditionJpa> conditions;
    private RuleActionTemplateJpa action;

    /**
     * Ids come from the id_gen table row keyed calling_rules, reserved in blocks of 50, so ids can
     * have gaps.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen",
            pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "calling_rules",
            allocationSize = 50)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Cascade ALL saves, merges and deletes conditions together with the rule. orphanRemoval
     * deletes a condition row once it is removed from this list.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval=true)
    @JoinTable(
            name = "calling_rules_conditions",
            joinColumns = @JoinColumn(name = "rule_id"), 
            inverseJoinColumns = @JoinColumn(name = "condition_id")
    )    
    public List<RuleConditionJpa> getConditions() {
        return conditions;
    }

    public void setConditions(List<RuleConditionJpa> conditions) {
        this.conditions = conditions;
    }

    /**
     * No cascade is set, so saving or deleting a rule never saves or deletes the template. A
     * ManyToOne loads eagerly by default.
     */
    @ManyToOne
    public RuleActionTemplateJpa getAction() {
        return action;
    }

    public void setAction(RuleActionTemplateJpa action) {
        this.action = action;
    }
}
