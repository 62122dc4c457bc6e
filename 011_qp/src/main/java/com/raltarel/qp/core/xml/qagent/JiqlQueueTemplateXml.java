/*
 * Binds a queue element through JAXB field access, with attributes only and no child elements. In
 * this package it is embedded as the queue element of both segmentation rules and service groups.
 * Values are set through plain setters before marshalling or filled from attributes by the
 * unmarshaller, and no setter checks its input.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "" })
@XmlRootElement(name = "queue")
public class JiqlQueueTemplateXml implements XmlUtil.Xml {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "origId", required = true)
    protected Integer origId;

    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlAttribute(name = "ticketPrefix", required = true)
    protected String ticketPrefix;

    // firstNumber and lastNumber are stored as given; nothing here checks that firstNumber is not
    // above lastNumber or that either one is set.
    @XmlAttribute(name = "firstNumber", required = true)
    protected Integer firstNumber;

    @XmlAttribute(name = "lastNumber", required = true)
    protected Integer lastNumber;

    // maxSize is the one optional attribute, so it may be null after reading XML that omits it.
    // The other attributes are marked required, but absent ones still leave null, since JAXB does
    // not enforce required without schema validation.
    @XmlAttribute(name = "maxSize", required = false)
    protected Integer maxSize;

    @XmlAttribute(name = "serviceLevel", required = true)
    protected Integer serviceLevel;

    @XmlAttribute(name = "type", required = true)
    private QueueType type;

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

    public Integer getFirstNumber() {
        return firstNumber;
    }

    public void setFirstNumber(Integer firstNumber) {
        this.firstNumber = firstNumber;
    }

    public Integer getLastNumber() {
        return lastNumber;
    }

    public void setLastNumber(Integer lastNumber) {
        this.lastNumber = lastNumber;
    }

    public String getTicketPrefix() {
        return ticketPrefix;
    }

    public void setTicketPrefix(String ticketPrefix) {
        this.ticketPrefix = ticketPrefix;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public Integer getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public QueueType getType() {
        return type;
    }

    public void setType(QueueType type) {
        this.type = type;
    }
}
