/*
 * Binds a segmentationRule element via JAXB field access. Name and origId are attributes, followed
 * by an optional ruleConditions wrapper of ruleCondition elements and then one queue element, in
 * the order fixed by propOrder. Conditions are added one at a time through addRuleCondition, and
 * the target queue is set as a whole JiqlQueueTemplateXml object.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ruleConditions", "queue" })
@XmlRootElement(name = "segmentationRule")
public class JiqlSegmentationRuleXml implements XmlUtil.Xml {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlAttribute(name = "origId", required = true)
    protected Integer origId;

    // Null until the first addRuleCondition or an unmarshalled wrapper, so getRuleConditions can
    // return null and a rule with no conditions writes no wrapper.
    @XmlElementWrapper(name = "ruleConditions", required = false)
    @XmlElement(name = "ruleCondition", required = true)
    private List<JiqlSegmentationRuleConditionXml> ruleConditions;

    // Each rule holds its own queue template, separate from the service group's queueTemplate.
    @XmlElement(name = "queue", required = true)
    private JiqlQueueTemplateXml queue;

    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<JiqlSegmentationRuleConditionXml> getRuleConditions() {
        return ruleConditions;
    }

    public void addRuleCondition(JiqlSegmentationRuleConditionXml rule) {
        if(ruleConditions == null) {
            ruleConditions = new ArrayList<JiqlSegmentationRuleConditionXml>();
        }
        ruleConditions.add(rule);
    }

    public JiqlQueueTemplateXml getQueue() {
        return queue;
    }

    public void setQueue(JiqlQueueTemplateXml queue) {
        this.queue = queue;
    }
     
}
