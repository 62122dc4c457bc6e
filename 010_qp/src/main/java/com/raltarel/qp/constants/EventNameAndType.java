/*
 * Binds an event name to its EventType in an immutable pair. Both fields are final and have no
 * setters, and the constructor accepts null for either one.
 */
package com.raltarel.qp.constants;

import com.raltarel.qp.api.event.EventType;

/**
 * The name of an event together with its type.
 */
public class EventNameAndType {

    private final String eventName;
    private final EventType eventType;

    public EventNameAndType(String eventName, EventType eventType) {
        this.eventName = eventName;
        this.eventType = eventType;
    }

    public String getEventName() {
        return eventName;
    }

    public EventType getEventType() {
        return eventType;
    }
}
