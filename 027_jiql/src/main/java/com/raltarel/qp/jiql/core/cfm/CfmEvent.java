/*
 * An EventJpa subclass that sets its own event type to CFM when constructed and carries a list of
 * further EventJpa events, which starts empty and can be appended to or replaced.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.jiql.core.domain.cfm.EventJpa;

import java.util.ArrayList;
import java.util.List;

public class CfmEvent extends EventJpa {

    private static final long serialVersionUID = 1L;
    private EventType eventType;
    /**
     * Starts as an empty list so addEvent works without a prior setEvents; setEvents swaps in the
     * caller's list itself, so later addEvent calls append to that list.
     */
    private List<EventJpa> events = new ArrayList<EventJpa>();



    public CfmEvent() {
        super();
        setEventType(EventType.CFM);
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public List<EventJpa> getEvents() {
        return events;
    }

    public void setEvents(List<EventJpa> events) {
        this.events = events;
    }

    public void addEvent(EventJpa event) {
        events.add(event);
    }
}
