/*
 * Pairs a command name with the handlers that process it, as a mutable UnitCommand bean.
 */
package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.api.device.UnitCommand;
import com.raltarel.qp.api.handlers.CommandHandler;

import java.util.ArrayList;
import java.util.List;

public class QPUnitCommand implements UnitCommand {

    String command;

    List<CommandHandler> unitCommandHandlers;

    public QPUnitCommand() {
        // This space intentionally left blank
    }

    public QPUnitCommand(String command, List<CommandHandler> unitCommandHandlers) {
        this.command = command;
        this.unitCommandHandlers = unitCommandHandlers;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public List<CommandHandler> getUnitCommandHandlers() {
        // Created lazily so callers never receive null and can add handlers straight into the
        // returned list; after setUnitCommandHandlers(null) the next call creates a fresh empty
        // list.
        if (unitCommandHandlers == null) {
            unitCommandHandlers = new ArrayList<CommandHandler>();
        }
        return unitCommandHandlers;
    }

    public void setUnitCommandHandlers(List<CommandHandler> unitCommandHandlers) {
        this.unitCommandHandlers = unitCommandHandlers;
    }

}
