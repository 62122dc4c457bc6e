/*
 * Mutable record of one agent event: an enum type, an enum source channel, and the agent's id,
 * name, version and address as text. The timestamp is kept as an unparsed String, so its format is
 * whatever the producer sent, and any ordering or arithmetic on it needs parsing elsewhere.
 * toString prints every field except eventIdInStat.
 */
package com.raltarel.qp.stat.event.agent;

/**
 * A connect, disconnect, end-of-day or retire event of an agent (JIQL or daemon channel).
 */
public class AgentEvent {

    private AgentEventTypeEnum eventType;
    /**
     * Independent of eventType, so one event type may arrive through different channels.
     */
    private AgentChannelEnum source;
    private String id;
    private String timestamp;
    private String agentName;
    private String version;
    /**
     * Address as plain text; no format is checked here.
     */
    private String ip;
    /**
     * Boxed so it stays null until a value is assigned.
     */
    private Long eventIdInStat;

    public AgentEventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(AgentEventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public AgentChannelEnum getSource() {
        return source;
    }

    public void setSource(AgentChannelEnum source) {
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Long getEventIdInStat() {
        return eventIdInStat;
    }

    public void setEventIdInStat(Long eventIdInStat) {
        this.eventIdInStat = eventIdInStat;
    }

    @Override
    public String toString() {
        return "AgentEvent{eventType=" + eventType + ", source=" + source + ", id='" + id + "', timestamp='" + timestamp
                + "', agentName='" + agentName + "', version='" + version + "', ip='" + ip + "'}";
    }
}
