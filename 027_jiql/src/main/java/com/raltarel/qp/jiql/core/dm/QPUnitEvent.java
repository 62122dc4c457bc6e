/*
 * Associates a unit and an event name with the handlers for that event, as a mutable UnitEvent
 * bean that can also be copied.
 */
package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.device.UnitEvent;
import com.raltarel.qp.api.handlers.EventHandler;

import java.util.ArrayList;
import java.util.List;

public class QPUnitEvent implements UnitEvent {

    Unit unit;

    String event;

    List<EventHandler> unitEventHandlers;

    public QPUnitEvent() {
        // This space intentionally left blank
    }

    public QPUnitEvent(Unit unit, String event, List<EventHandler> unitEventHandlers) {
        this.unit = unit;
        this.event = event;
        this.unitEventHandlers = unitEventHandlers;
    }

    public QPUnitEvent(QPUnitEvent unitEvent) {
        this.unit = unitEvent.unit;
        this.event = unitEvent.event;

        // The handler list is rebuilt rather than shared, so adding or removing handlers on the
        // copy leaves the original's list unchanged; the unit and the handler objects themselves
        // are shared.
        copyEventHandlers(unitEvent);

    }

    private void copyEventHandlers(QPUnitEvent orginalEvent) {
        unitEventHandlers = new ArrayList<EventHandler>();
        // A source whose list is still null gives the copy an empty list.
        if (orginalEvent.unitEventHandlers != null) {
            for (EventHandler handler : orginalEvent.getUnitEventHandlers()) {
                unitEventHandlers.add(handler);
            }
        }

    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public List<EventHandler> getUnitEventHandlers() {
        // Lazily replaced with an empty list, so this never returns null.
        if (unitEventHandlers == null) {
            unitEventHandlers = new ArrayList<EventHandler>();
        }
        return unitEventHandlers;
    }

    public void setUnitEventHandlers(List<EventHandler> unitEventHandlers) {
        this.unitEventHandlers = unitEventHandlers;
    }

}
