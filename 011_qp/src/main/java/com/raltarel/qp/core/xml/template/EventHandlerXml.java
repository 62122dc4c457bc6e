/*
 * JAXB mapping for an "eventHandler" element. The attribute "type" is required, the attribute
 * "device" is optional, and the implementation is the element's text. UnitEventXml uses this class
 * for each of its "unitEventHandler" children. Instances come from unmarshalling through the
 * no-arg constructor or are built directly with all three values.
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
@XmlRootElement(name = "eventHandler")
public class EventHandlerXml {

    /**
     * Stays null when the "device" attribute is absent from the XML.
     */
    @XmlAttribute(name = "device", required = false)
    private String device;
    @XmlAttribute(name = "type", required = true)
    private HandlerImplementationType type;
    /**
     * Holds the element's text content, so this element can have attributes but no child elements.
     */
    @XmlValue
    private String implementation;

    /**
     * JAXB needs this constructor to unmarshal, because a second constructor is declared.
     */
    public EventHandlerXml() {
    }

    /**
     * Argument order is type, implementation, device. DeviceCommandHandlerXml's constructor takes
     * name, type, implementation instead.
     */
    public EventHandlerXml(HandlerImplementationType type, String implementation, String device) {
        this.device = device;
        this.type = type;
        this.implementation = implementation;
    }

    /**
     * Returns the device unit that handles the event.
     *
     * @return device unit
     */
    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public HandlerImplementationType getType() {
        return type;
    }

    public void setType(HandlerImplementationType type) {
        this.type = type;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }
    
}
