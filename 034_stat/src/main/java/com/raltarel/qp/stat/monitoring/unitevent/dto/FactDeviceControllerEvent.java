/*
 * Holds one device controller event row: the date and time keys, the seconds of day, the full
 * event timestamp, and the agent, branch and controller keys. It also carries the event type key
 * and the key of the controller status row the event relates to. It extends StatTable for its row
 * id and implements CalculableTimesEvent. Code working through that interface reads the date key,
 * time key, seconds of day and event type key from this row. All values are stored exactly as the
 * setters receive them.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

import com.raltarel.qp.stat.calculation.CalculableTimesEvent;
import com.raltarel.qp.stat.shared.dao.StatTable;

import java.sql.Timestamp;

public class FactDeviceControllerEvent extends StatTable implements CalculableTimesEvent {
    // dim_date_ext.date_key
    private Integer dateKey;

    // dim_time.time_key
    private Integer timeKey;

    // seconds since startOfDay
    private Integer timeSeconds;

    // event timestamp in Timestamp format
    private Timestamp eventTimestamp;

    // dim_agent.id
    private Long agentKey;

    // dim_branch.id
    private Long branchKey;

    // dim_device_controller.id
    private Long deviceControllerKey;

    // dim_device_controller_event_type.id
    private Long deviceControllerEventTypeKey;

    // asf_device_controller_status.id
    private Long asfDeviceControllerStatusKey;

    public FactDeviceControllerEvent() {
    }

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

    /**
     * Seconds of day per the field comment, e.g. an event at 09:30:00 carries 9*3600 + 30*60 =
     * 34200. It is set separately from eventTimestamp and timeKey, so nothing here keeps the three
     * in agreement.
     */
    @Override
    public Integer getTimeSeconds() {
        return timeSeconds;
    }

    public void setTimeSeconds(Integer timeSeconds) {
        this.timeSeconds = timeSeconds;
    }

    public Timestamp getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(Timestamp eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public Long getAgentKey() {
        return agentKey;
    }

    public void setAgentKey(Long agentKey) {
        this.agentKey = agentKey;
    }

    public Long getBranchKey() {
        return branchKey;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public Long getDeviceControllerKey() {
        return deviceControllerKey;
    }

    public void setDeviceControllerKey(Long deviceControllerKey) {
        this.deviceControllerKey = deviceControllerKey;
    }

    public Long getDeviceControllerEventTypeKey() {
        return deviceControllerEventTypeKey;
    }

    /**
     * Interface view of deviceControllerEventTypeKey: it reads the same field as
     * getDeviceControllerEventTypeKey, so a call to setDeviceControllerEventTypeKey changes both
     * results.
     */
    @Override
    public Long getEventTypeKey() {
        return this.deviceControllerEventTypeKey;
    }

    public Long getAsfDeviceControllerStatusKey() {
        return asfDeviceControllerStatusKey;
    }

    /**
     * Links the event to its asf_device_controller_status row by id; there is no lookup, so any
     * value, including null, is kept as given.
     */
    public void setAsfDeviceControllerStatusKey(Long asfDeviceControllerStatusKey) {
        this.asfDeviceControllerStatusKey = asfDeviceControllerStatusKey;
    }

    public void setDeviceControllerEventTypeKey(Long deviceControllerEventTypeKey) {
        this.deviceControllerEventTypeKey = deviceControllerEventTypeKey;
    }

    @Override
    public String toString() {
        // Starts with the inherited getId(), then lists each field in declaration order; null
        // values print as null.
        return "FactDeviceControllerEvent{" +
                "id=" + getId() +
                ", dateKey=" + dateKey +
                ", timeKey=" + timeKey +
                ", timeSeconds=" + timeSeconds +
                ", eventTimestamp=" + eventTimestamp +
                ", agentKey=" + agentKey +
                ", branchKey=" + branchKey +
                ", deviceControllerKey=" + deviceControllerKey +
                ", deviceControllerEventTypeKey=" + deviceControllerEventTypeKey +
                ", asfDeviceControllerStatusKey=" + asfDeviceControllerStatusKey +
                '}';
    }
}
