/*
 * Adds two entry points to EventListener: one takes commands and returns a Result, the other takes
 * events. Both can fail with QException.
 */
package com.raltarel.qp.api.handlers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.exception.QException;

/**
 * Marks the managers that handle commands and events of the core.
 */
public interface CommonManager extends EventListener {

    Result handleCommand(Command command) throws QException;

    void handleEvent(Event event) throws QException;
}
