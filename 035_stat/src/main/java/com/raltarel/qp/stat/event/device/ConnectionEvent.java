/*
 * Device event saying whether a device connected or disconnected, together with details of that
 * device. deviceInformation starts as an empty DeviceInformation, so a new event only returns null
 * for it after null is set explicitly. eventType stays null when the no-argument constructor is
 * used.
 */
package com.raltarel.qp.stat.event.device;

/**
 * A device connected to or disconnected from its agent.
 */
public class ConnectionEvent extends DeviceEvent {

    public enum ConnectionEventType {
        CONNECT,
        DISCONNECT
    }

    private DeviceInformation deviceInformation = new DeviceInformation();
    private ConnectionEventType eventType;

    public ConnectionEvent() {
    }

    public ConnectionEvent(ConnectionEventType eventType) {
        this.eventType = eventType;
    }

    public ConnectionEventType getEventType() {
        return eventType;
    }

    public void setEventType(ConnectionEventType eventType) {
        this.eventType = eventType;
    }

    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(DeviceInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    @Override
    public String toString() {
        // Leaves out the inherited timestamp, unlike EndOfDayEvent's toString.
        return "ConnectionEvent{" +
                "deviceInformation=" + deviceInformation +
                ", eventType=" + eventType +
                '}';
    }
}
