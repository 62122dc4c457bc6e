/*
 * Handles one Event for a caller; it returns nothing and reports failure through QException.
 */
package com.raltarel.qp.api.handlers;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

public interface EventHandler {

    void handleEvent(Event event, Object caller) throws QException;
}
