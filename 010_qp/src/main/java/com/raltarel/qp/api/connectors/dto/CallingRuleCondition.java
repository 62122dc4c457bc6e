/*
 * Pairs a class name with a list of parameters for a calling rule condition. Both start null, and
 * the list is stored and handed back as the same reference, never copied.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.List;

public class CallingRuleCondition implements Serializable {

    private static final long serialVersionUID = 1L;
    private String className;
    private List<CallingRuleConditionParameter> parameterList;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public List<CallingRuleConditionParameter> getParameterList() {
        return parameterList;
    }

    public void setParameterList(List<CallingRuleConditionParameter> parameterList) {
        this.parameterList = parameterList;
    }
}
