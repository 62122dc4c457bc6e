/*
 * Maps one condition of a calling rule, storing a class name and its parameters. Parameters exist
 * in two forms: JSON text in the parameters column and the transient parameterList. setParameters
 * rebuilds the list from the text, and addParameter appends to the list and reserializes it.
 * Because the mapping annotations sit on getters, JPA uses property access and calls setParameters
 * when loading a row, which fills the list. Changes made through these two methods keep both forms
 * in step.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "cfm_calling_rule_condition")
@Cacheable
public class CallingRuleConditionJpa {

    private Integer id;
    private Integer origId;
    private CallingRuleJpa callingRule;
    private String className;
    private String parameters = null;
    private List<RuleConditionParameter> parameterList;

    /**
     * Each new id is read from the id_gen row "rule_conditions". allocationSize 1 means every
     * insert reads and updates that row.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.TABLE, generator="jiql_seq_table")
    @TableGenerator(name="jiql_seq_table",
                    table="id_gen",
                    pkColumnName="id_name",
                    valueColumnName="id_val",
                    pkColumnValue="rule_conditions",
                    allocationSize=1)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
    
    @Column(name = "orig_id")
    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    /**
     * Required, lazily loaded owner rule. This side holds the calling_rule_id column that
     * CallingRuleJpa.getConditions maps.
     */
    @Index(name = "callrulecond_to_callrule_idx")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "calling_rule_id", nullable = false)
    public CallingRuleJpa getCallingRule() {
        return callingRule;
    }

    public void setCallingRule(CallingRuleJpa callingRule) {
        this.callingRule = callingRule;
    }

    @Column(name = "class")
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Lob
    @Column(name = "parameters")
    @Type(type = "org.hibernate.type.StringClobType")
    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;

        // Reconvert to list
        if (parameters != null) {
            parameterList = JsonUtil.convertArrayResult(parameters, RuleConditionParameter[].class,
                    RuleConditionParameter.class);
        }
    }

    @Transient
    public void addParameter(RuleConditionParameter parameter) {
        // The list is created on the first add. After each add the whole list is serialized again
        // into parameters, so two adds leave both entries in the text.
        if (parameterList == null) {
            parameterList = new ArrayList<RuleConditionParameter>();
        }

        parameterList.add(parameter);

        parameters = JsonUtil.convert(parameterList);
    }

    @Transient
    public List<RuleConditionParameter> getParameterList() {
        // Returns null, not an empty list, when nothing has been set or added, so callers must
        // check for null.
        if (parameterList == null) {
            return null;
        }

        return parameterList;
    }

   

    
}
