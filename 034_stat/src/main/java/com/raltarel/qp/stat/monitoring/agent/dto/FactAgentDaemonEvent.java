/*
 * Daemon-side agent event. It adds a daemon event type key to the shared FactAgentEvent fields and
 * returns it from getEventTypeKey, so code working through CalculableTimesEvent gets this key
 * without knowing the subclass.
 */
package com.raltarel.qp.stat.monitoring.agent.dto;

public class FactAgentDaemonEvent extends FactAgentEvent {
    private Long daemonEventTypeKey;

    public Long getDaemonEventTypeKey() {
        return daemonEventTypeKey;
    }

    public void setDaemonEventTypeKey(Long daemonEventTypeKey) {
        this.daemonEventTypeKey = daemonEventTypeKey;
    }

    @Override
    public Long getEventTypeKey() {
        // Returns null until setDaemonEventTypeKey is called.
        return daemonEventTypeKey;
    }

    @Override
    public String toString() {
        return "FactAgentDaemonEvent{" +
                "id=" + getId() +
                ", dateKey=" + dateKey +
                ", timeKey=" + timeKey +
                ", timeSeconds=" + timeSeconds +
                ", eventTimestamp=" + eventTimestamp +
                ", agentKey=" + agentKey +
                ", daemonEventTypeKey=" + daemonEventTypeKey +
                '}';
    }
}
