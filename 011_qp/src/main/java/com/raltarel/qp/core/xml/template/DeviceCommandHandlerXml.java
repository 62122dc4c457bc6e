/*
 * JAXB mapping for a "deviceCommandHandler" element. Its required attributes are "name" and
 * "handlerType", and its text content holds the implementation. The no-arg constructor serves
 * unmarshalling, and the three-argument constructor fills every field at once.
 */
package com.raltarel.qp.core.xml.template;

import com.raltarel.qp.api.handlers.HandlerImplementationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "deviceCommandHandler")
public class DeviceCommandHandlerXml {

    @XmlAttribute(name = "name", required = true)
    private String name;
    @XmlAttribute(name = "handlerType", required = true)
    private HandlerImplementationType handlerType;
    @XmlValue
    private String implementation;

    /**
     * JAXB needs this constructor because another one is declared.
     */
    public DeviceCommandHandlerXml() {
    }

    /**
     * Arguments come in the order name, type, implementation, and the third one is stored as
     * implementation. EventHandlerXml takes type, implementation, device instead.
     */
    public DeviceCommandHandlerXml(String name, HandlerImplementationType handlerType, String handler) {
        this.name = name;
        this.handlerType = handlerType;
        this.implementation = handler;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HandlerImplementationType getHandlerType() {
        return handlerType;
    }

    public void setHandlerType(HandlerImplementationType handlerType) {
        this.handlerType = handlerType;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

}
