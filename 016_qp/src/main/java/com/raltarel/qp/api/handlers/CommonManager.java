package com.raltarel.qp.api.handlers;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

/**
 * Marks the managers that handle commands and events of the core.
 */
public interface CommonManager {

    void handleEvent(Event event) throws QException;
}
