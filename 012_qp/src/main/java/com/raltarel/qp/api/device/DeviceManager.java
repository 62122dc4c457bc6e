package com.raltarel.qp.api.device;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.device.DeviceResource;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.handlers.CommonManager;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Device Manager - API to manage devices, resources.
 *
 */
public interface DeviceManager extends CommonManager {

    Result handleCommand(Command command) throws QException;

    void handleEvent(Event event) throws QException;

    /**
     * Get Unit by id,
     * 
     * @param unitId
     *            _ the unit id. Accept commands and events from local or remote
     *            devices.
     * @return unit
     * @throws QException
     */
    Unit getUnit(Long unitId) throws QException;

    /**
     * Get device by device id
     * 
     * @param deviceId
     *            _ the device id
     * @return device
     * @throws QException
     */
    Device getDevice(Long deviceId) throws QException;

    /**
     * Get the dev device. Example a device called "Printer1" is connected to
     * unit SUT1 on logic branch 20001. Use in this way
     * DeviceManager.getDevice("Printer1") _ will limit the search to only
     * devices in the current branch.
     * 
     * @param deviceName
     *            _ the device name
     * @return device
     * @throws QException
     */
    Device getDevice(String deviceName) throws QException;

    /**
     * Search a device by unit id and device type.
     * 
     */
    Device getDevice(String unitId, Integer deviceType) throws QException;

    /**
     * Get the dev , match the unit id, device type and device logic id parameter.
     */
    Device getDevice(String unitId, Integer deviceType, Integer deviceLogicId) throws QException;

    /**
     * Get list of devices by unit name and device type _ limited to only my branch.
     * 
     * @param unitName
     *            the unit name
     * @param deviceType
     *            the device type
     * @return device list
     * @throws QException
     */
    List<Device> getDevices(String unitName, DeviceType deviceType) throws QException;

    /**
     * Same unit-name lookup as the overload above, but with no device type to filter by.
     */
    List<Device> getDevices(String unitName) throws QException;

    /**
     * Get list of devices by a given branch and device type name.
     */
    List<Device> getDevices(Integer branchId, String deviceType) throws QException;

    /**
     * Get device state.
     *
     * @param deviceId
     *            the device id
     * @return device state
     */
    DeviceState getDeviceStatus(Long deviceId);

    /**
     * Update device state.
     *
     * @param deviceStatus
     *            the state info
     */
    void updateDeviceStatus(DeviceState deviceStatus) throws QException;

    /**
     * Register device controller.
     *
     * @param deviceController
     *            the device controller instance.
     * @return Registered device controller
     * @throws QException
     */
    DeviceController registerDeviceController(DeviceController deviceController, DeviceControllerServer deviceControllerMgr)
            throws QException;

    /**
     * Un-Register device controller.
     *
     * @param deviceControllerId
     *            the device controller id.
     * @throws QException
     */
    void unRegisterDeviceController(Long deviceControllerId) throws QException;

    /**
     * Get device controller.
     *
     * @param deviceControllerId
     *            the device controller id.
     * @return Registered device controller.
     */
    DeviceController getDeviceController(Long deviceControllerId);

    /**
     * Get resource by id.
     */
    DeviceResource getResource(Long resourceId, String resourceName) throws QException;

    /**
     * Get Device on any local or remote unit.
     * 
     * @param unitId
     *            _ the unit id.
     * @param deviceName
     *            _ the device name.
     * @return device
     * @throws QException
     */
    Device getDevice(Long unitId, String deviceName) throws QException;

    /**
     * Get the state for the given unit.
     * 
     * @param key
     *            _ the state key.
     * @return state.
     */
    Object getState(Long unitId, String key);

    /**
     * Set the state for the given unit.
     * 
     * @param key
     *            _ the state key.
     * @param value
     *            _ the state value.
     */
    void setState(Long unitId, String key, Object value);

    /**
     * Get configuration version.
     */
    Integer getConfigurationVersion(Integer branchId);

    /**
     * Get unit status.
     */
    UnitState getUnitStatus(Long unitId);

    /**
     * Check if there is any active application for a given application name,
     * this is same as false if the device is offline, down, etc.
     */
    boolean hasApplication(Long deviceId, String applicationName);

    /**
     * Send an event to device application or feature.
     * 
     * @param branchId
     *            _ the branch id
     * @param applicationId
     *            _ the application or device feature id (the feature can either
     *            run as part of the application its self or run as external
     *            program, either way the event will be send over the web
     *            socket). By default all applications or device related features
     *            will have external software device associated for example a
     *            Call device if Call feature is enabled and Call application.
     * @param event
     *            _ the event to send
     */
    void sendApplicationEvent(Integer branchId, Integer applicationId, Event event);

    /**
     * Check if the branch is blocked for incoming commands from external
     * systems or services.
     * 
     * @param branchId
     *            _ the branch id
     * @return true if the branch is blocked, false otherwise.
     */
    boolean isBranchBlocked(Integer branchId);
    
    /**
     * Update flag for fault information sending.
     * @param value
     *            _ the flag value, "true" or "false"
     */
    void updateFaultSendingEnabled(String value);
}
