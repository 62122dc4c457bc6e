/*
 * Maps a callingRuleCondition element through JAXB field access. It has required origId and
 * conditionClass attributes and an optional parameters wrapper of JiqlRuleConditionParameterXml
 * children. propOrder names only parameters because attributes are not ordered by it. Unlike the
 * sibling rule and configuration beans, the list is set whole through setParameters rather than
 * created on the first add.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple descriptive class for storing JIQL CallingRuleCondition, adhere to XML schema specification.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "parameters" })
@XmlRootElement(name = "callingRuleCondition")
public class JiqlCallingRuleConditionXml implements XmlUtil.Xml {
    private static final long serialVersionUID = 1L;
    
    @XmlAttribute(name = "origId", required = true)
    protected Integer origId;
    
    // The list is null unless it is set or unmarshalled from a parameters wrapper; a null list is
    // omitted when marshalled.
    @XmlElementWrapper(name = "parameters", required = false)
    @XmlElement(name = "parameter", required = false)
    private List<JiqlRuleConditionParameterXml> parameters;


    // Declared after the list, but as an attribute its position in the class has no effect on the
    // element order.
    @XmlAttribute(name = "conditionClass", required = true)
    protected String conditionClass;

    /**
     * Creates an empty JiqlCallingRuleConditionXml instance.
     */
    public JiqlCallingRuleConditionXml() {
        super();
    }

    
    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }


    public String getConditionClass() {
        return conditionClass;
    }

    public void setConditionClass(String conditionClass) {
        this.conditionClass = conditionClass;
    }

    public List<JiqlRuleConditionParameterXml> getParameters() {
        return parameters;
    }

    // Stores the given list reference as is, so later changes by the caller affect this condition.
    public void setParameters(List<JiqlRuleConditionParameterXml> parameters) {
        this.parameters = parameters;
    }
    
}
