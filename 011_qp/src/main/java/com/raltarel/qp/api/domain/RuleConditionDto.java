/*
 * Holds one rule condition: its id, the id of its condition template and a map of string values.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RuleConditionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer conditionTemplateId;
    /**
     * A HashMap, so iteration order is not defined and each key holds one value; putting the same
     * key again replaces the earlier value.
     */
    private Map<String, String> values = new HashMap<>();

    public RuleConditionDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getConditionTemplateId() {
        return conditionTemplateId;
    }

    public void setConditionTemplateId(Integer conditionTemplateId) {
        this.conditionTemplateId = conditionTemplateId;
    }

    /**
     * Returns the live map, so entries put through it change this condition.
     */
    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Stores the given map reference without copying it.
     */
    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
