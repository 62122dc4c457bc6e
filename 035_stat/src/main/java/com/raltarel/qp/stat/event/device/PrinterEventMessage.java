/*
 * Bundles the printer events of one status with the name of the most significant event type, both
 * kept by the BasicDeviceEventMessage parent, and adds the id of the agent that sent them.
 */
package com.raltarel.qp.stat.event.device;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The printer events raised together for one printer status, sent by one agent.
 */
public class PrinterEventMessage extends BasicDeviceEventMessage<PrinterEvent> {

    private String agentId;

    public PrinterEventMessage() {
    }

    public PrinterEventMessage(List<PrinterEvent> events, String mostSignificantEventTypeName, String agentId) {
        super(events, mostSignificantEventTypeName);
        this.agentId = agentId;
    }

    /**
     * Written and read as agent_id, the same JSON name EndOfDayEvent uses.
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
        return "PrinterEventMessage{" +
                "agentId='" + agentId + '\'' +
                ", mostSignificantEventTypeName='" + getMostSignificantEventTypeName() + '\'' +
                ", events=" + getEvents() +
                '}';
    }
}
