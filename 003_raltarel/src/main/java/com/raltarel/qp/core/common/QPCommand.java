/*
 * A command sent to an agent, daemon or unit: a command name, its type, an optional unit id and
 * named serializable parameters. The parameter map is created with the object and handed out
 * directly by getParameters and getParameterNames, so changes through either show in the command.
 * toString renders the fields in a JSON-like form for logs.
 */
package com.raltarel.qp.core.common;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The command sent to an agent, a daemon or a unit, and handled by the command handlers.
 */
public class QPCommand implements Command {

    private static final long serialVersionUID = 1L;

    private String command;

    private CommandType commandType;

    private Long unitId;

    /**
     * A HashMap, so null values and one null key are allowed, and the iteration order, including
     * in toString, is unspecified.
     */
    private Map<String, Serializable> parameters = new HashMap<>();

    public QPCommand() {
    }

    public QPCommand(String command, CommandType commandType) {
        this.command = command;
        this.commandType = commandType;
    }

    @Override
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    @Override
    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    @Override
    public void setParameter(String name, Serializable value) {
        parameters.put(name, value);
    }

    @Override
    public Serializable getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, Serializable> getParameters() {
        return parameters;
    }

    /**
     * Adds the given parameters to those already set; a null map adds none.
     */
    public void setParameters(Map<String, Serializable> parameters) {
        if (parameters != null) {
            // Merges rather than replaces: a name given again takes the new value and the others
            // stay, e.g. {a=1} plus {a=2, b=3} becomes {a=2, b=3}.
            this.parameters.putAll(parameters);
        }
    }

    @Override
    public Set<String> getParameterNames() {
        return parameters.keySet();
    }

    @Override
    public String toString() {
        // Every value is put in quotes, even a null one, so a missing unit id prints as null
        // inside quotes.
        return "QPCommand{ \"command\":\"" + command + "\", \"type\":\"" + commandType + "\", \"uid\":\"" + unitId
                + "\", \"parameters\":" + parameters + " }";
    }
}
