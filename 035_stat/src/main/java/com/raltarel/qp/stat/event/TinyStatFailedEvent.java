/*
 * Two-field holder pairing a Long id with an event type kept as free text rather than an enum, so
 * unknown type names pass through unchanged.
 */
package com.raltarel.qp.stat.event;

/**
 * A failed event as listed by the stat server: its failed_events id and event type.
 */
public class TinyStatFailedEvent {

    private Long id;
    private String eventType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}
