/*
 * A fault-management event, always built with EventType.FM. It keeps its severity under the
 * "severity" parameter and its description under "eventData". Constructors either copy another
 * Event or set unit id, time and fault name with ERROR severity by default. The getters read those
 * same two parameter keys back.
 */
package com.raltarel.qp.core.fm;

import com.raltarel.qp.api.event.AbstractEvent;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;

import java.io.Serializable;
import java.util.Map;

public class FaultEvent extends AbstractEvent {

    public FaultEvent() {
        super(EventType.FM);
    }

    /**
     * Copies unit id, name and time, then each parameter one by one; a null parameter map just
     * leaves the parameters unset.
     */
    public FaultEvent(Event event) {
        super(EventType.FM);
        super.setUnitId(event.getUnitId());
        super.setEventName(event.getEventName());
        super.setTime(event.getEventTime());

        Map<String, Serializable> parametersCopy = event.getParameters();
        if (parametersCopy != null) {
            for (String key : parametersCopy.keySet()) {
                setParameter(key, parametersCopy.get(key));
            }
        }
    }

    /**
     * Sets ERROR severity and an empty description, so both parameters exist even when no level or
     * text is supplied.
     */
    public FaultEvent(Long unitId, String eventTime, String fault) {
        super(EventType.FM);
        this.eventName = fault;
        this.eventTime = eventTime;
        this.unitId = unitId;
        setParameter("severity", Level.ERROR);
        setParameter("eventData", "");

    }

    /**
     * Runs the three-argument constructor first, then overwrites its ERROR and empty-string
     * defaults with the given level and description.
     */
    public FaultEvent(Level level, Long unitId, String eventTime, String fault, String description) {
        this(unitId, eventTime, fault);
        setParameter("severity", level);
        setParameter("eventData", description);
    }

    public Level getLevel() {
        try {
            return (Level) getParameter("severity");
        } catch (EnumConstantNotPresentException e) {
            // Default to ERROR when the severity is not a known level.
            return Level.ERROR;
        }
    }

    public void setLevel(Level level) {
        setParameter("severity", level);
    }

    /**
     * Casts the "eventData" parameter to String and returns null if it was never set.
     */
    public String getDescription() {
        return (String) getParameter("eventData");
    }

    public void setFaultDescription(String description) {
        setParameter("eventData", description);
    }
}
