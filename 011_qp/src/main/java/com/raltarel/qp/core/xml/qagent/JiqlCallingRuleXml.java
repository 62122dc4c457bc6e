/*
 * Maps a callingRule element with an optional callingRuleClass attribute, a required order
 * attribute, and then a queues wrapper followed by a ruleConditions wrapper, in the propOrder
 * sequence. There are no list setters: the lists are built one entry at a time by addQueue and
 * addRuleCondition, which each create their ArrayList on first use. Until then, the matching
 * getter returns null.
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

/**
 * Simple descriptive class for storing JIQL CallingRule, adhere to XML schema specification.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "queues", "ruleConditions"})
@XmlRootElement(name = "callingRule")
public class JiqlCallingRuleXml implements XmlUtil.Xml {
    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "callingRuleClass", required = false)
    protected String callingRuleClass;

    @XmlAttribute(name = "order", required = true)
    protected Integer order;
    
    // The queues wrapper is marked required, while ruleConditions below is optional.
    @XmlElementWrapper(name = "queues", required = true)
    @XmlElement(name = "queue", required = true)
    private List<JiqlWorkProfileQueueXml> queues;

    @XmlElementWrapper(name = "ruleConditions", required = false)
    @XmlElement(name = "ruleCondition", required = true)
    private List<JiqlCallingRuleConditionXml> ruleConditions;

    /**
     * Creates an empty JiqlCallingRuleXml instance.
     */
    public JiqlCallingRuleXml() {
        super();
    }



    public String getCallingRuleClass() {
        return callingRuleClass;
    }


    // The parameter is named actionClass, but it sets callingRuleClass.
    public void setCallingRuleClass(String actionClass) {
        this.callingRuleClass = actionClass;
    }


    public Integer getOrder() {
        return order;
    }


    public void setOrder(Integer order) {
        this.order = order;
    }

    

    // Returns null before the first addQueue; otherwise it returns the live list, which callers
    // can change directly.
    public List<JiqlWorkProfileQueueXml> getQueues() {
        return queues;
    }

    // Creates the list on the first call, then appends without any check, so duplicates and nulls
    // are kept in call order.
    public void addQueue(JiqlWorkProfileQueueXml queue) {
        if(queues == null) {
            queues = new ArrayList<JiqlWorkProfileQueueXml>();
        }
        queues.add(queue);
       
    }

    
    // Returns null until addRuleCondition has been called at least once.
    public List<JiqlCallingRuleConditionXml> getRuleConditions() {
        return ruleConditions;
    }

    // Follows the same lazy pattern as addQueue: it creates the list on the first call and appends
    // every argument as given.
    public void addRuleCondition(JiqlCallingRuleConditionXml ruleCondition) {
        if(ruleConditions == null) {
            ruleConditions = new ArrayList<JiqlCallingRuleConditionXml>();
        }
        ruleConditions.add(ruleCondition);
       
    }

}
