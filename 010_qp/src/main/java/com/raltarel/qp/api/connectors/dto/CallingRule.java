/*
 * Describes one calling rule as a JAXB root element: its position among rules, the queues it
 * applies to, the conditions attached to it and a class name. All fields start null, and the lists
 * are stored and returned as given, so callers share them and may change them.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CallingRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Held as an Integer, so an unset order is null rather than zero.
     */
    private Integer callingRuleOrder;
    private List<CallingRuleQueue> callingRuleQueues;
    private List<CallingRuleCondition> callingRuleConditions;
    private String className;

    public void setCallingRuleOrder(Integer callingRuleOrder) {
        this.callingRuleOrder = callingRuleOrder;
    }

    public Integer getCallingRuleOrder(){
        return callingRuleOrder;
    }

    public List<CallingRuleQueue> getCallingRuleQueues() {
        return callingRuleQueues;
    }

    public void setCallingRuleQueues(List<CallingRuleQueue> callingRuleQueues) {
        this.callingRuleQueues = callingRuleQueues;
    }

    public List<CallingRuleCondition> getCallingRuleConditions() {
        return callingRuleConditions;
    }

    public void setCallingRuleConditions(List<CallingRuleCondition> callingRuleConditions) {
        this.callingRuleConditions = callingRuleConditions;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName(){
        return this.className;
    }

}
