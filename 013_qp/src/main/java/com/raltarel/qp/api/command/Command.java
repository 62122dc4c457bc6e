/*
 * Serializable contract for commands: a name, a type, a target id, and a map of named serializable
 * parameter values.
 */
package com.raltarel.qp.api.command;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A named command sent to a unit, with its parameters.
 */
public interface Command extends Serializable {

    String getCommand();

    CommandType getCommandType();

    /**
     * Typed only as Serializable here, while DeviceCommand narrows it to Long.
     */
    Serializable getUnitId();

    void setParameter(String name, Serializable value);

    Serializable getParameter(String name);

    Map<String, Serializable> getParameters();

    Set<String> getParameterNames();
}
