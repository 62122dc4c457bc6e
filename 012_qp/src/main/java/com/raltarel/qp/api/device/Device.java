/*
 * Defines what a device offers: its identity and its place in a branch and unit, its type and
 * configuration, and the controller and manager it belongs to. It also declares sending commands
 * and events, looking up named resources, logging, and a key-value state store.
 */
package com.raltarel.qp.api.device;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.device.DeviceResource;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

/**
 * A physical device of a unit, reached through its device controller.
 */
public interface Device {

    Long getId();

    Integer getBranchId();

    Branch getBranch();

    Integer getLogicId();

    String getName();

    DeviceType getDeviceType();

    Unit getUnit();

    Configuration getConfiguration();

    DeviceController getDeviceController();

    DeviceManager getDeviceManager();

    Result sendCommand(Command command) throws QException;

    void sendEvent(Event event) throws QException;

    DeviceResource getResource(String resourceName) throws QException;

    void log(String logLevel, String message);

    /**
     * State is keyed by string and untyped, so callers cast the returned value.
     */
    Object getState(String key);

    void setState(String key, Object value);
}
