/*
 * Device event naming the agent whose day has ended; the timestamp comes from the DeviceEvent
 * parent.
 */
package com.raltarel.qp.stat.event.device;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * End of the day on an agent; device times are calculated up to the day of its timestamp.
 */
public class EndOfDayEvent extends DeviceEvent {

    private String agentId;

    /**
     * The annotation on the getter makes agent_id the JSON name of the whole property, so the
     * matching setter is read under that name too.
     */
    @JsonProperty(value = "agent_id")
    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    @Override
    public String toString() {
        return "EndOfDayEvent{" +
                "agentId='" + agentId + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
