/*
 * Carries a named event of a given EventType as a JAXB root element and Serializable bean, with a
 * map of parameters whose values may be any object.
 */
package com.raltarel.qp.api.connectors.dto;

import com.raltarel.qp.api.event.EventType;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private EventType type;
    /**
     * Starts empty; getParameters hands out this same map, so callers fill it in place.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
