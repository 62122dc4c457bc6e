/*
 * Device event recording a controller connecting or disconnecting, together with that controller's
 * information object.
 */
package com.raltarel.qp.stat.event.device;

public class DeviceControllerConnectionEvent extends DeviceEvent {

    public enum DeviceControllerConnectionEventType {
        CONNECT,
        DISCONNECT
    }

    /**
     * Created eagerly, so getDeviceInformation is non-null unless setDeviceInformation is given
     * null.
     */
    private DeviceControllerInformation deviceInformation = new DeviceControllerInformation();
    private DeviceControllerConnectionEventType eventType;

    public DeviceControllerConnectionEvent() {
    }

    /**
     * Leaves deviceInformation as the fresh default instance for the caller to fill or replace.
     */
    public DeviceControllerConnectionEvent(DeviceControllerConnectionEventType eventType) {
        this.eventType = eventType;
    }

    public DeviceControllerConnectionEventType getEventType() {
        return eventType;
    }

    public void setEventType(DeviceControllerConnectionEventType eventType) {
        this.eventType = eventType;
    }

    public DeviceControllerInformation getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(DeviceControllerInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    @Override
    public String toString() {
        return "DeviceControllerConnectionEvent{" +
                "deviceInformation=" + deviceInformation +
                ", eventType=" + eventType +
                '}';
    }
}
