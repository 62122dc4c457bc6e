/*
 * Root of the device events, holding a timestamp string serialized as time_stamp and an
 * eventIdInStat.
 */
package com.raltarel.qp.stat.event.device;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class DeviceEvent {

    /**
     * Protected so subclasses can set it directly; it is kept as a string and not parsed here.
     */
    protected String timestamp;
    private Long eventIdInStat;

    @JsonProperty(value = "time_stamp")
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Long getEventIdInStat() {
        return eventIdInStat;
    }

    public void setEventIdInStat(Long eventIdInStat) {
        this.eventIdInStat = eventIdInStat;
    }

}
