/*
 * Ties an event name to its unit and to the list of handlers invoked for it.
 */
package com.raltarel.qp.api.device;

import com.raltarel.qp.api.handlers.EventHandler;

import java.util.List;

/**
 * An event of a unit with the handlers that run on it.
 */
public interface UnitEvent {

    Unit getUnit();

    String getEvent();

    List<EventHandler> getUnitEventHandlers();
}
