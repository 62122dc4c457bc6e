/*
 * Wraps the Place chosen in a menu so the event bus can hand it to handlers registered under TYPE.
 */
package com.raltarel.qp.common.client.events;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.place.shared.Place;

/**
 * Event carrying the place selected from a menu.
 */
public class MenuSelectEvent  extends GwtEvent<MenuSelectEventHandler> {

    public static Type<MenuSelectEventHandler>  TYPE = new Type<MenuSelectEventHandler>();
    /**
     * Passed unchanged to update when the event is dispatched; it may be null if the caller passed
     * null.
     */
    private final Place place;

    public MenuSelectEvent(Place place) {
         this.place = place;
    }

    @Override
    public Type<MenuSelectEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(MenuSelectEventHandler selectEventHandler) {
        selectEventHandler.update(place);
    }
}
