package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.Command;
import com.raltarel.qp.api.connectors.dto.Device;
import com.raltarel.qp.api.connectors.dto.Event;
import com.raltarel.qp.api.connectors.dto.Result;
import com.raltarel.qp.api.connectors.dto.TinyDevice;
import com.raltarel.qp.api.connectors.dto.TinyUnit;
import com.raltarel.qp.api.connectors.dto.Unit;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Unit and device lookups take an Integer branch id. Events and commands are keyed by a Long unit
 * id or a Long device id.
 */
public interface DeviceManagementServiceTransformer {
    List<TinyUnit> getUnits(Integer branchId) throws QException;

    Unit getUnit(Integer branchId, Long deviceUnitId) throws QException;

    List<TinyDevice> getDevices(Integer branchId, Long deviceUnitId) throws QException;

    Device getDevice(Integer branchId, Long deviceUnitId, Long deviceId) throws QException;

    void handleUnitEvent(Long deviceUnitId, Event event) throws QException;

    Result handleUnitCommand(Long deviceUnitId, Command command) throws QException;

    /**
     * deviceId is a Long here, like in the lookups above; events and commands for a device take no
     * branch id.
     */
    void handleDeviceEvent(Long deviceId, Event event) throws QException;

    Result handleDeviceCommand(Long deviceId, Command command) throws QException;

    void handleSystemEvent(Integer branchId, Event event) throws QException;
}
