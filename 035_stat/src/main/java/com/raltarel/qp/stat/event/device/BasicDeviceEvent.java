/*
 * Device event that names its event type and the originating device id, which Jackson writes as
 * event_type_name and device_origin_id alongside the inherited time_stamp.
 */
package com.raltarel.qp.stat.event.device;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class BasicDeviceEvent extends DeviceEvent {

    private String eventTypeName;
    private Long deviceOriginId;

    public BasicDeviceEvent() {
    }

    public BasicDeviceEvent(String eventTypeName, Long deviceId) {
        this.eventTypeName = eventTypeName;
        this.deviceOriginId = deviceId;
    }

    @JsonProperty(value = "event_type_name")
    public String getEventTypeName() {
        return eventTypeName;
    }

    @JsonProperty(value = "device_origin_id")
    public Long getDeviceOriginId() {
        return deviceOriginId;
    }

    public void setEventTypeName(String eventTypeName) {
        this.eventTypeName = eventTypeName;
    }

    public void setDeviceOriginId(Long deviceOriginId) {
        this.deviceOriginId = deviceOriginId;
    }

    /**
     * Uses the runtime class's simple name, so subclasses that do not override this still print
     * their own name.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "eventTypeName='" + eventTypeName + '\'' +
                ", deviceId=" + deviceOriginId +
                '}';
    }

}
