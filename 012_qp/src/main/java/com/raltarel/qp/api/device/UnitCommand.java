/*
 * Pairs a unit command name with the list of handlers that execute it.
 */
package com.raltarel.qp.api.device;

import com.raltarel.qp.api.handlers.CommandHandler;

import java.util.List;

/**
 * A command of a unit with the handlers that run it.
 */
public interface UnitCommand {

    String getCommand();

    List<CommandHandler> getUnitCommandHandlers();
}
