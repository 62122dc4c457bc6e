/*
 * Contract for serializable events: a name, a type, a time stamp held as a string, the id of the
 * unit that raised it, and named serializable parameters.
 */
package com.raltarel.qp.api.event;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A named event of a type, raised by a unit at a time, with its parameters.
 */
public interface Event extends Serializable {

    String getEventName();

    EventType getEventType();

    /**
     * The time is given as text, so callers parse it themselves, for example with TimeUtilV2.
     */
    String getEventTime();

    Long getUnitId();

    void setParameter(String name, Serializable value);

    Serializable getParameter(String parameterName);

    Map<String, Serializable> getParameters();

    Set<String> getParameterNames();
}
