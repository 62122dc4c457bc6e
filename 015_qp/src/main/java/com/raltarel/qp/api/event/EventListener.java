package com.raltarel.qp.api.event;

import com.raltarel.qp.exception.QException;

/**
 * Receives events one at a time; handling an event may fail with QException.
 */
public interface EventListener {

    void handleEvent(Event event) throws QException;
}
