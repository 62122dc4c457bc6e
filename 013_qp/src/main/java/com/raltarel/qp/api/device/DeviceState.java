/*
 * Holds one device's status on top of the inherited id, statusCode, timeStamp and data fields,
 * adding a unit, a connection flag, a controller server id and a hardware id. Both two-argument
 * constructors chain to the id-only one, so every instance starts with status code 0 and a
 * timestamp taken when it is built.
 */
package com.raltarel.qp.api.device;

import com.raltarel.qp.api.util.TimeUtil;

/**
 * The state of a device: a new state is disconnected, with status code 0 and the current time.
 */
public class DeviceState extends BaseState {

    private static final long serialVersionUID = 1L;

    private Long unitId;

    /**
     * Initialized before any constructor body runs, so an instance stays disconnected unless the
     * Boolean constructor or the setter changes it; either of them can also store null.
     */
    private Boolean connected = Boolean.FALSE;

    private String deviceControllerServerId;

    private String hardwareId;

    public DeviceState(Long id) {
        this.id = id;
        this.statusCode = 0;
        this.timeStamp = TimeUtil.getCurrentLocalTimeAsString();
    }

    public DeviceState(Long id, Boolean connected) {
        this(id);
        this.connected = connected;
    }

    public DeviceState(Long id, String deviceControllerServerId) {
        this(id);
        this.deviceControllerServerId = deviceControllerServerId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getDeviceId() {
        return id;
    }

    /**
     * Returns the wrapper, so a stored null comes back as null and unboxing it to boolean throws
     * NullPointerException.
     */
    public Boolean isConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public String getDeviceControllerServerId() {
        return deviceControllerServerId;
    }

    public void setDeviceControllerServerId(String deviceControllerServerId) {
        this.deviceControllerServerId = deviceControllerServerId;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    @Override
    public Integer getStatusCode() {
        return statusCode;
    }

    public String getDeviceData() {
        return data;
    }

    @Override
    public String toString() {
        // Leaves out unitId, timeStamp and data.
        return "DeviceState{" + "id:" + id + ", connected:" + connected + ", statusCode:" + statusCode
                + ", hardwareId:" + hardwareId + ", deviceControllerServerId:" + deviceControllerServerId + '}';
    }
}
