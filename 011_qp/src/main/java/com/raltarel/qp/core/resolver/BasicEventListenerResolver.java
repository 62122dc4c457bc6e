/*
 * Holds one EventListener and returns that same instance from each getEventListener call.
 * setEventListener replaces it for later calls.
 */
package com.raltarel.qp.core.resolver;

import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.event.EventListenerResolver;

public class BasicEventListenerResolver implements EventListenerResolver {

    private EventListener el;

    public BasicEventListenerResolver(EventListener eventListener) {
        this.el = eventListener;
    }

    @Override
    public EventListener getEventListener() {
        return el;
    }

    public void setEventListener(EventListener eventListener) {
        el = eventListener;
    }

    @Override
    public String toString() {
        // Dereferences el, so this throws NullPointerException when no listener is set.
        return "EventListenerResolver: " + this.getClass().getSimpleName() + ", EventListener: " + el.getClass().getSimpleName();
    }
}
