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
 * id or a Long branch id.
 */
public interface DeviceManagementServiceTransformer {
    List<TinyUnit> getUnits(Integer branchId) throws QException;

    Unit getUnit(Integer branchId, Long deviceUnitId) throws QException;

    List<TinyDevice> getDevices(Integer branchId, Long deviceUnitId) throws QException;

    Device getDevice(Integer branchId, Long deviceUnitId, Long deviceId) throws QException;

    void handleUnitEvent(Long deviceUnitId, Event event) throws QException;

    Result handleUnitCommand(Long deviceUnitId, Command command) throws QException;

    /**
     * branchId is a Long here, unlike in the lookups above, so an Integer branch id must be
     * widened first.
     */
    void handleDeviceEvent(Long branchId, Event event) throws QException;

    Result handleDeviceCommand(Long branchId, Command command) throws QException;

    void handleSystemEvent(Integer branchId, Event event) throws QException;
}
