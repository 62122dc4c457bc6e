/*
 * JAXB mapping for a "deviceEventHandler" element. Its required attributes are "name" and
 * "handlerType", and its text content holds the implementation. It has the same shape as
 * DeviceCommandHandlerXml but only the implicit no-arg constructor, so it is filled through
 * setters or by unmarshalling.
 */
package com.raltarel.qp.core.xml.template;

import com.raltarel.qp.api.handlers.HandlerImplementationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An event handler tells a unit to undertake an action when a specific event
 * occurs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "deviceEventHandler")
public class DeviceEventHandlerXml {

    @XmlAttribute(name = "name", required = true)
    private String name;
    /**
     * The attribute is named "handlerType" here, while EventHandlerXml uses "type" for the same
     * kind of value.
     */
    @XmlAttribute(name = "handlerType", required = true)
    private HandlerImplementationType handlerType;
    @XmlValue
    private String implementation;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HandlerImplementationType getHandlerType() {
        return handlerType;
    }

    /**
     * Although the parameter is named type, it sets the field written as the "handlerType"
     * attribute.
     */
    public void setHandlerType(HandlerImplementationType type) {
        this.handlerType = type;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }
}
