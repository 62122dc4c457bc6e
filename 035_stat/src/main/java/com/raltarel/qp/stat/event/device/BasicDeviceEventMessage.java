/*
 * Generic batch of device events of one subtype T, together with the name of the most significant
 * event type, serialized as most_significant_event_type_name.
 */
package com.raltarel.qp.stat.event.device;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public abstract class BasicDeviceEventMessage<T extends BasicDeviceEvent> extends DeviceEvent {

    private List<T> events;
    private String mostSignificantEventTypeName;

    public BasicDeviceEventMessage() {
    }

    /**
     * Stores the list reference itself, so later changes to the caller's list show through
     * getEvents.
     */
    public BasicDeviceEventMessage(List<T> events, String mostSignificantEventTypeName) {
        this.events = events;
        this.mostSignificantEventTypeName = mostSignificantEventTypeName;
    }

    public List<T> getEvents() {
        return events;
    }

    @JsonProperty(value = "most_significant_event_type_name")
    public String getMostSignificantEventTypeName() {
        return mostSignificantEventTypeName;
    }
}
