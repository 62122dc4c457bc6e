/*
 * Jiql-side agent event. It adds a jiql event type key to the shared FactAgentEvent fields and
 * returns it from getEventTypeKey, the method that CalculableTimesEvent users call.
 */
package com.raltarel.qp.stat.monitoring.agent.dto;

public class FactAgentJiqlEvent extends FactAgentEvent {
    private Long jiqlEventTypeKey;

    public Long getJiqlEventTypeKey() {
        return jiqlEventTypeKey;
    }

    public void setJiqlEventTypeKey(Long jiqlEventTypeKey) {
        this.jiqlEventTypeKey = jiqlEventTypeKey;
    }



    @Override
    public Long getEventTypeKey() {
        // Returns null until setJiqlEventTypeKey is called, because nothing here gives the field a
        // default.
        return jiqlEventTypeKey;
    }

    @Override
    public String toString() {
        return "FactAgentJiqlEvent{" +
                "id=" + getId() +
                ", dateKey=" + dateKey +
                ", timeKey=" + timeKey +
                ", timeSeconds=" + timeSeconds +
                ", eventTimestamp=" + eventTimestamp +
                ", agentKey=" + agentKey +
                ", jiqlEventTypeKey=" + jiqlEventTypeKey +
                '}';
    }
}
