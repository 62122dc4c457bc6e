/*
 * JAXB mapping for a "unitEvent" element. It has a required "name" attribute and repeated
 * "unitEventHandler" children placed directly under it, each bound to EventHandlerXml.
 */
package com.raltarel.qp.core.xml.template;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "unitEvent")
public class UnitEventXml {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    /**
     * The XML element name "unitEventHandler" differs from the field name. Each such child becomes
     * one EventHandlerXml, kept in document order.
     */
    @XmlElement(name = "unitEventHandler", required = true)
    private List<EventHandlerXml> eventHandlers;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<EventHandlerXml> getEventHandlers() {
        return eventHandlers;
    }

    public void setEventHandlers(List<EventHandlerXml> eventHandlers) {
        this.eventHandlers = eventHandlers;
    }
}
