/*
 * Carries one condition of a calling rule between the GWT client and the server: the id of the
 * template it uses and named string values for that template.
 */
package com.raltarel.q.system.shared.domain.cfm.rules;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A condition of a rule: its template and the values it compares with.
 */
public class RuleConditionUI implements IsSerializable {

    private Integer id;
    /**
     * Refers to the id of a ConditionTemplateUI rather than holding the template itself.
     */
    private Integer conditionTemplateId;
    /**
     * A HashMap, so entries keep no order and putting an existing name replaces its earlier value.
     */
    private Map<String, String> values = new HashMap<String, String>();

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

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
