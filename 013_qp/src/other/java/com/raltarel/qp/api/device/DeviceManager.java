/*
 * Declares operations for looking up units, devices and device controllers, for reading and
 * updating device status, and for keeping named per-device state objects. Devices are found by id,
 * by hardware id within a unit, by unit and name, or by type.
 */
package com.raltarel.qp.api.device;

import com.raltarel.qp.api.connectors.device.DeviceResource;
import com.raltarel.qp.api.handlers.CommonManager;
import com.raltarel.qp.api.support.FaultManager;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface DeviceManager extends CommonManager {

    FaultManager getFaultManager() throws QException;

    Unit getUnit(Long unitId) throws QException;

    Device getDevice(Long deviceId) throws QException;

    /**
     * Takes the unit id as Integer, unlike the Long used by getUnit and by the other unit-based
     * overload.
     */
    Device getDevice(String hardwareId, Integer unitId) throws QException;

    List<Device> getDevices(String deviceType, DeviceType type) throws QException;

    DeviceState getDeviceStatus(Long deviceId);

    void updateDeviceStatus(DeviceState deviceState) throws QException;

    DeviceController registerDeviceController(DeviceController controller) throws QException;

    void unRegisterDeviceController(Long deviceId) throws QException;

    DeviceController getDeviceController(Long deviceId);

    DeviceResource getResource(Long deviceId, String deviceName) throws QException;

    Device getDevice(Long unitId, String deviceName) throws QException;

    /**
     * State is stored as Object under a name, so callers cast what they read back.
     */
    Object getState(Long deviceId, String stateName);

    void setState(Long deviceId, String stateName, Object state);

    Integer getConfigurationVersion(Integer version);

}
