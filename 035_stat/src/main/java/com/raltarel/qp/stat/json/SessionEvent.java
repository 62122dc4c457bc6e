/*
 * One session event for JSON: the event type under event_id and the time under time_stamp. The
 * time is converted with DateTimeSerializer and DateTimeDeserializer.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * The event root name applies only when the ObjectMapper has root wrapping turned on.
 */
@JsonRootName(value = "event")
public class SessionEvent {
    /**
     * Despite the key event_id, this holds a SessionEventEnum, which Jackson writes as the
     * constant name by default.
     */
    @JsonProperty("event_id")
    private SessionEventEnum eventType;
    @JsonProperty("time_stamp")
    private Date timeStamp;

    @JsonProperty("event_id")
    public void setEventType(SessionEventEnum eventType) {
        this.eventType = eventType;
    }

    @JsonProperty("event_id")
    public SessionEventEnum getEventType() {
        return this.eventType;
    }

    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonProperty("time_stamp")
    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonProperty("time_stamp")
    public Date getTimeStamp() {
        return this.timeStamp;
    }
}
