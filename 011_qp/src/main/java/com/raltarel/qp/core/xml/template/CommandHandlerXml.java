package com.raltarel.qp.core.xml.template;

import com.raltarel.qp.api.handlers.HandlerImplementationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A command handler, optionally bound to a device unit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "commandHandler")
public class CommandHandlerXml {

    /**
     * device is optional and stays null when the handler is bound to no unit. type is a required
     * attribute, and implementation is taken from the element's text.
     */
    @XmlAttribute(name = "device", required = false)
    private String device;
    @XmlAttribute(name = "type", required = true)
    private HandlerImplementationType type;
    @XmlValue
    private String implementation;

    /**
     * JAXB needs this no-argument constructor to unmarshal.
     */
    public CommandHandlerXml() {
    }

    /**
     * Arguments come as type, implementation, device, which is not the field order. Swapping the
     * two strings still compiles.
     */
    public CommandHandlerXml(HandlerImplementationType type, String implementation, String device) {
        this.device = device;
        this.type = type;
        this.implementation = implementation;
    }

    /**
     * Returns the device unit that handles the command.
     *
     * @return device unit
     */
    public String getDevice() {
        return device;
    }

    /**
     * Returns the implementation type of the handler.
     *
     * @return implementation type
     */
    public HandlerImplementationType getHandlerType() {
        return type;
    }

    /**
     * Returns the implementation of this device command
     *
     * @return implementation
     */
    public String getImplementation() {
        return implementation;
    }

    /**
     * Sets the implementation of this device command
     *
     * @param implementation the implementation
     */
    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

}
