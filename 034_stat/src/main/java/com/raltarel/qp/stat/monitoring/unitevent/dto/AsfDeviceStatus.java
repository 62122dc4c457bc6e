/*
 * Holds one row of the current-status record for a single device: the device, its last known
 * status key, and the branch, agent and unit it belongs to. It also keeps the type of the last
 * event and the times of the last status and the last event. It inherits its row id from StatTable
 * and otherwise only stores values through getters and setters, with no checks or derived values.
 * Every field is boxed or a Timestamp, so unset values are null.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

import java.sql.Timestamp;

/**
 * current status of a device
 */
public class AsfDeviceStatus extends StatTable {
    /**
     * Null until setOriginId is called; kept separate from the inherited id that toString reads
     * through getId().
     */
    private Long originId;

    // the device key
    private Long deviceKey;

    // the last known device status key
    private Long deviceStatusKey;

    // dim_branch.id
    private Long branchKey;

    // dim_agent.id
    private Long agentKey;

    // unit key
    private Long unitKey;

    // the last received device event type key
    private Long lastDeviceEventTypeKey;

    // time of the last known status event received
    private Timestamp deviceStatusTime;

    // time of the last received device event
    private Timestamp deviceEventTime;

    public AsfDeviceStatus() {
    }

    public Long getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(Long deviceKey) {
        this.deviceKey = deviceKey;
    }

    public Long getDeviceStatusKey() {
        return deviceStatusKey;
    }

    public void setDeviceStatusKey(Long deviceStatusKey) {
        this.deviceStatusKey = deviceStatusKey;
    }

    public Long getLastDeviceEventTypeKey() {
        return lastDeviceEventTypeKey;
    }

    public Long getBranchKey() {
        return branchKey;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public Long getAgentKey() {
        return agentKey;
    }

    public void setAgentKey(Long agentKey) {
        this.agentKey = agentKey;
    }

    public Long getUnitKey() {
        return unitKey;
    }

    public void setUnitKey(Long unitKey) {
        this.unitKey = unitKey;
    }

    /**
     * Stores the last event type key without comparing it against deviceStatusKey, so the two keys
     * only agree if callers keep them in step.
     */
    public void setLastDeviceEventTypeKey(Long lastDeviceEventTypeKey) {
        this.lastDeviceEventTypeKey = lastDeviceEventTypeKey;
    }

    public Timestamp getDeviceStatusTime() {
        return deviceStatusTime;
    }

    /**
     * deviceStatusTime and deviceEventTime are written independently, so a row can hold one time
     * while the other is still null.
     */
    public void setDeviceStatusTime(Timestamp deviceStatusTime) {
        this.deviceStatusTime = deviceStatusTime;
    }

    public Timestamp getDeviceEventTime() {
        return deviceEventTime;
    }

    public void setDeviceEventTime(Timestamp deviceEventTime) {
        this.deviceEventTime = deviceEventTime;
    }

    public Long getOriginId() {
        return originId;
    }

    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    @Override
    public String toString() {
        // Lists getId() and then each field in declaration order; null values print as null and
        // Timestamps in the Timestamp.toString form.
        return "AsfDeviceStatus{" +
                "id=" + getId() +
                ", originId=" + originId +
                ", deviceKey=" + deviceKey +
                ", deviceStatusKey=" + deviceStatusKey +
                ", branchKey=" + branchKey +
                ", agentKey=" + agentKey +
                ", unitKey=" + unitKey +
                ", lastDeviceEventTypeKey=" + lastDeviceEventTypeKey +
                ", deviceStatusTime=" + deviceStatusTime +
                ", deviceEventTime=" + deviceEventTime +
                '}';
    }
}
