/*
 * GWT event signalling that service point unit identifiers changed, and dispatching it asks each
 * registered handler to request service points.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.shared.GwtEvent;

public class ChangedServicePointUnitIdentifiersEvent extends GwtEvent<ChangedServicePointUnitIdentifiersEventHandler> {

    /**
     * Shared type key under which handlers register and by which the event bus routes this event.
     */
    public static Type<ChangedServicePointUnitIdentifiersEventHandler> TYPE = new Type<ChangedServicePointUnitIdentifiersEventHandler>();

    @Override
    public Type<ChangedServicePointUnitIdentifiersEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(ChangedServicePointUnitIdentifiersEventHandler handler) {
        handler.requestServicePoints();
    }

}
