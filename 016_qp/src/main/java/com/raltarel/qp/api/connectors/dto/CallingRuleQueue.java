/*
 * Describes one queue inside a calling rule as a JAXB root element and Serializable bean, with an
 * origId, a name, an order and a service level.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CallingRuleQueue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer origId;
    private String name;
    /**
     * Stored as given; nothing here sorts queues by it or checks that two queues have different
     * orders.
     */
    private Integer queueOrder;
    private Integer serviceLevel;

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

    public Integer getQueueOrder() {
        return queueOrder;
    }

    public void setQueueOrder(Integer queueOrder) {
        this.queueOrder = queueOrder;
    }

    public Integer getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }
}
