/*
 * Represents one event child of a job: a required name and an optional event-type, both read from
 * attributes. An event without a type is matched by name alone in KettleJobConfiguration lookups;
 * an event with a type is matched only with that type.
 */
package com.raltarel.qp.stat.kettle.configuration;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "event")
public class KettleJobEvent {

    public KettleJobEvent() {
    }

    public KettleJobEvent(String name, KettleJobEventType eventType) {
        this.name = name;
        this.eventType = eventType;
    }

    private String name;
    /**
     * Null when the configuration gives no event-type.
     */
    private KettleJobEventType eventType;

    public String getName() {
        return name;
    }

    @XmlAttribute(required = true)
    public void setName(String name) {
        this.name = name;
    }

    public KettleJobEventType getEventType() {
        return eventType;
    }

    /**
     * The attribute value is read as a KettleJobEventType constant.
     */
    @XmlAttribute(name = "event-type", required = false)
    public void setEventType(KettleJobEventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public String toString() {
        return "KettleJobEvent{" +
                "name='" + name + '\'' +
                ", eventType=" + eventType +
                '}';
    }

}
