/*
 * Base for events whose type is fixed by the subclass constructor. It holds the name, time, unit
 * id and a thread-safe parameter map, and prints itself in a JSON-like form.
 */
package com.raltarel.qp.api.event;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the events of one fixed type. A null parameter value removes the parameter.
 */
public abstract class AbstractEvent implements Event {
    private static final long serialVersionUID = 1L;
    protected String eventName;
    protected EventType eventType;
    protected String eventTime;
    protected Long unitId;
    /**
     * ConcurrentHashMap refuses null values, hence setParameter removes the entry on null; a null
     * name still throws.
     */
    protected Map<String, Serializable> parameters = new ConcurrentHashMap<>(5);

    /**
     * Subclasses fix the type here, and no setter exists to change it later.
     */
    protected AbstractEvent(EventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String getEventTime() {
        return eventTime;
    }

    /**
     * Named setTime, so under JavaBeans naming it does not pair with getEventTime as a single
     * property.
     */
    public void setTime(String eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    @Override
    public void setParameter(String name, Serializable value) {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    @Override
    public Serializable getParameter(String parameterName) {
        return parameters.get(parameterName);
    }

    @Override
    public Map<String, Serializable> getParameters() {
        return parameters;
    }

    @Override
    public Set<String> getParameterNames() {
        // A live view of the parameter names, so later changes show through it.
        return parameters.keySet();
    }

    @Override
    public String toString() {
        // Nulls print as the quoted word null, so an event with no name gives "event":"null".
        // Parameters are left out of the text.
        return new StringBuilder("{ \"event\":\"").append(eventName)
                .append("\", \"type\":\"").append(eventType)
                .append("\", \"ts\":\"").append(eventTime)
                .append("\", \"uid\":\"").append(unitId)
                .append("\" }").toString();
    }
}
