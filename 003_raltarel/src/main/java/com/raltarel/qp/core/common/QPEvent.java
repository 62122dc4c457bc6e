/*
 * A mutable event carrying a name, a type, a time as text, a unit id, an optional sort order and
 * named serializable parameters. All constructors chain down to the two-argument one. Those taking
 * a parameter map merge it into the event's own HashMap through setParameters instead of keeping
 * the caller's map. Visit events are recognized by a marker parameter, and toString writes the
 * fields in a JSON-like form for logs.
 */
package com.raltarel.qp.core.common;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The event passed between the central server, the agents and the JMS topics. Unlike
 * AbstractEvent it may change its type, and a null parameter value is kept under its key.
 */
public class QPEvent implements Event {

    private static final long serialVersionUID = 1L;

    private static final String ORIG_EVENT_TYPE = "origEventType";

    private static final String VISIT_EVENT = "VisitEventJpa";

    protected String eventName;

    protected EventType eventType;

    protected String eventTime;

    protected Long unitId;

    protected Integer sortOrder;

    /**
     * The fields are protected, so subclasses can read and replace them directly, including
     * swapping the map itself.
     */
    protected Map<String, Serializable> parameters = new HashMap<>();

    public QPEvent() {
    }

    public QPEvent(String eventName, EventType eventType) {
        this.eventName = eventName;
        this.eventType = eventType;
    }

    public QPEvent(String eventName, EventType eventType, Long unitId, String eventTime) {
        this(eventName, eventType);
        this.unitId = unitId;
        this.eventTime = eventTime;
    }

    public QPEvent(String eventName, String eventTime, EventType eventType, Long unitId, Integer sortOrder,
            Map<String, Serializable> parameters) {
        this(eventName, eventType, unitId, eventTime);
        this.sortOrder = sortOrder;
        // Merged after the scalar fields are set; a null map leaves the parameters empty.
        setParameters(parameters);
    }

    /**
     * A copy of the given event with its own parameter map; the values are shared.
     */
    public QPEvent(Event event) {
        this(event.getEventName(), event.getEventType(), event.getUnitId(), event.getEventTime());
        // Only QPEvent has a sort order, so a copy of any other Event type keeps sortOrder null.
        if (event instanceof QPEvent) {
            this.sortOrder = ((QPEvent) event).getSortOrder();
        }
        // putAll fills this event's own map, so later adding or removing names on either event
        // does not reach the other.
        setParameters(event.getParameters());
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

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public String getEventTime() {
        return eventTime;
    }

    /**
     * Named setTime rather than setEventTime; it sets the same field that getEventTime reads.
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

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void setParameter(String name, Serializable value) {
        parameters.put(name, value);
    }

    @Override
    public Serializable getParameter(String parameterName) {
        return parameters.get(parameterName);
    }

    public Serializable getAndRemoveParameter(String parameterName) {
        // Returns the removed value, or null when the name was absent or held null; the caller
        // cannot tell these two cases apart.
        return parameters.remove(parameterName);
    }

    @Override
    public Map<String, Serializable> getParameters() {
        // Returns the live map, so callers can change the event's parameters through it.
        return parameters;
    }

    /**
     * Adds the given parameters to those already set; a null map adds none.
     */
    public void setParameters(Map<String, Serializable> parameters) {
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    @Override
    public Set<String> getParameterNames() {
        return parameters.keySet();
    }

    /**
     * True for an event made from a visit event of the agent, which marks it in parameter
     * "origEventType".
     */
    public boolean isVisitEvent() {
        // Calls equals on the constant, so a missing parameter or a value of another type just
        // gives false; the value must be exactly "VisitEventJpa".
        return VISIT_EVENT.equals(parameters.get(ORIG_EVENT_TYPE));
    }

    @Override
    public String toString() {
        // Unlike the command's toString, it includes the event time as "ts"; sortOrder is left
        // out.
        return "QPEvent{ \"event\":\"" + eventName + "\", \"type\":\"" + eventType + "\", \"ts\":\"" + eventTime
                + "\", \"uid\":\"" + unitId + "\", \"parameters\":" + parameters + " }";
    }
}
