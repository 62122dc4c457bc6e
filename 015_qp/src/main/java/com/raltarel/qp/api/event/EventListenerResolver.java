package com.raltarel.qp.api.event;

import com.raltarel.qp.exception.QException;

/**
 * Supplies the listener that events are handed to; the lookup may throw QException.
 */
public interface EventListenerResolver {

    EventListener getEventListener() throws QException;
}
