/*
 * Common base for agent events. It holds the date key, time key, seconds value, timestamp, agent
 * key and status row key that the jiql and daemon subclasses share. It implements
 * CalculableTimesEvent: calculation code reads the date, time and seconds from this class and the
 * event type key from the subclass that implements getEventTypeKey.
 */
package com.raltarel.qp.stat.monitoring.agent.dto;

import com.raltarel.qp.stat.calculation.CalculableTimesEvent;
import com.raltarel.qp.stat.shared.dao.StatTable;

public abstract class FactAgentEvent extends StatTable implements CalculableTimesEvent {
    protected Integer dateKey;
    protected Integer timeKey;
    protected Integer timeSeconds;
    protected java.sql.Timestamp eventTimestamp;
    protected Long agentKey;
    protected Long asfAgentStatusKey;

    @Override
    public Integer getDateKey() {
        return dateKey;
    }

    public void setDateKey(Integer dateKey) {
        this.dateKey = dateKey;
    }

    @Override
    public Integer getTimeKey() {
        return timeKey;
    }

    public void setTimeKey(Integer timeKey) {
        this.timeKey = timeKey;
    }

    @Override
    public Integer getTimeSeconds() {
        return timeSeconds;
    }

    /**
     * The parameter is a primitive int while the field and getter use Integer. A caller passing a
     * null Integer gets a NullPointerException on unboxing, and the getter returns null until this
     * is called.
     */
    public void setTimeSeconds(int timeSeconds) {
        this.timeSeconds = timeSeconds;
    }

    public Long getAgentKey() {
        return agentKey;
    }

    public void setAgentKey(Long agentKey) {
        this.agentKey = agentKey;
    }

    public Long getAsfAgentStatusKey() {
        return asfAgentStatusKey;
    }

    public void setAsfAgentStatusKey(Long asfAgentStatusKey) {
        this.asfAgentStatusKey = asfAgentStatusKey;
    }

    @Override
    public abstract Long getEventTypeKey();

    public java.sql.Timestamp getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(java.sql.Timestamp eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

}
