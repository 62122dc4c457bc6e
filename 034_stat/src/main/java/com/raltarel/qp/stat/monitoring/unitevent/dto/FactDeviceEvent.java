/*
 * Holds one device event row: the date key, time key and seconds of day, the full timestamp, and
 * the agent, branch, unit, device and event type keys. It also carries the key of the related
 * device status row. It extends StatTable and implements CalculableTimesEvent, so code that takes
 * that interface reads the date key, time key, seconds of day and event type key from it. Its
 * shape mirrors the controller event row, with device and unit keys in place of the controller
 * key.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

import com.raltarel.qp.stat.calculation.CalculableTimesEvent;
import com.raltarel.qp.stat.shared.dao.StatTable;

import java.sql.Timestamp;

/**
 * device event data row
 */
public class FactDeviceEvent extends StatTable implements CalculableTimesEvent {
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

    // dim_unit.id
    private Long unitKey;

    // dim_device.id
    private Long deviceKey;

    // dim_device_event_type.id
    private Long deviceEventTypeKey;

    // asf_device_status.id
    private Long asfDeviceStatusKey;

    public FactDeviceEvent() {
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
     * Expected to hold seconds since start of day, e.g. 13:05:10 gives 13*3600 + 5*60 + 10 =
     * 47110. Nothing here derives it from eventTimestamp or checks its range.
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

    public Long getUnitKey() {
        return unitKey;
    }

    public void setUnitKey(Long unitKey) {
        this.unitKey = unitKey;
    }

    public Long getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(Long deviceKey) {
        this.deviceKey = deviceKey;
    }

    public Long getDeviceEventTypeKey() {
        return deviceEventTypeKey;
    }

    /**
     * Returns the same field as getDeviceEventTypeKey, so the interface getter and the typed
     * getter always agree.
     */
    @Override
    public Long getEventTypeKey() {
        return deviceEventTypeKey;
    }

    public void setDeviceEventTypeKey(Long deviceEventTypeKey) {
        this.deviceEventTypeKey = deviceEventTypeKey;
    }

    public Long getAsfDeviceStatusKey() {
        return asfDeviceStatusKey;
    }

    /**
     * Stores the asf_device_status id as given, null included, without any lookup.
     */
    public void setAsfDeviceStatusKey(Long asfDeviceStatusKey) {
        this.asfDeviceStatusKey = asfDeviceStatusKey;
    }

    @Override
    public String toString() {
        // Lists each field in declaration order, starting with dateKey; null values print as null.
        return "FactDeviceEvent{" +
                "dateKey=" + dateKey +
                ", timeKey=" + timeKey +
                ", timeSeconds=" + timeSeconds +
                ", eventTimestamp=" + eventTimestamp +
                ", agentKey=" + agentKey +
                ", branchKey=" + branchKey +
                ", unitKey=" + unitKey +
                ", deviceKey=" + deviceKey +
                ", deviceEventTypeKey=" + deviceEventTypeKey +
                ", asfDeviceStatusKey=" + asfDeviceStatusKey +
                '}';
    }
}
