/*
 * Holds one row of the current-status record for a device controller: which controller it is, its
 * latest status key, its branch and agent keys, the type of the latest event, and the times of the
 * latest status and event. It extends StatTable, whose getId() supplies the row id printed by
 * toString. Everything else is plain getters and setters, with no logic or checks of its own.
 * Every field is a boxed Long or a Timestamp and stays null until its setter is called.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

import java.sql.Timestamp;

public class AsfDeviceControllerStatus extends StatTable {
    /**
     * Boxed, so it reads null until setOriginId is called; nothing here relates it to the
     * inherited id that toString reads through getId().
     */
    private Long originId;

    // dim_device_controller.id
    private Long deviceControllerKey;

    // current device controller status key
    private Long deviceControllerStatusKey;

    // dim_branch.id
    private Long branchKey;

    // dim_agent.id
    private Long agentKey;

    // dim_device_controller_event_type.id of last received event type
    private Long lastDeviceControllerEventTypeKey;

    // Time from last asf_device_controller_status
    private Timestamp lastStatusTime;

    // Time from last fact_device_controller_event
    private Timestamp lastEventTime;

    /**
     * Leaves every field null, so callers fill the row through the setters.
     */
    public AsfDeviceControllerStatus() {
    }

    public Long getDeviceControllerKey() {
        return deviceControllerKey;
    }

    public void setDeviceControllerKey(Long deviceControllerKey) {
        this.deviceControllerKey = deviceControllerKey;
    }

    public Long getDeviceControllerStatusKey() {
        return deviceControllerStatusKey;
    }

    public void setDeviceControllerStatusKey(Long deviceControllerStatusKey) {
        this.deviceControllerStatusKey = deviceControllerStatusKey;
    }

    public Long getLastDeviceControllerEventTypeKey() {
        return lastDeviceControllerEventTypeKey;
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

    /**
     * Stores the key as given; nothing ties it to deviceControllerStatusKey, so callers must keep
     * the two consistent themselves.
     */
    public void setLastDeviceControllerEventTypeKey(Long lastDeviceControllerEventTypeKey) {
        this.lastDeviceControllerEventTypeKey = lastDeviceControllerEventTypeKey;
    }

    public Timestamp getLastStatusTime() {
        return lastStatusTime;
    }

    /**
     * lastStatusTime and lastEventTime are written independently, so either can be null while the
     * other holds a time.
     */
    public void setLastStatusTime(Timestamp lastStatusTime) {
        this.lastStatusTime = lastStatusTime;
    }

    public Timestamp getLastEventTime() {
        return lastEventTime;
    }

    public void setLastEventTime(Timestamp lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public Long getOriginId() {
        return originId;
    }

    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    @Override
    public String toString() {
        // Builds a one-line debug string from getId() and then each field in declaration order;
        // null fields print as the text null, and Timestamps print in the Timestamp.toString form
        // yyyy-mm-dd hh:mm:ss.fffffffff.
        return "DimDeviceControllerCurrentStatus{" +
                "id=" + getId() +
                ", originId=" + originId +
                ", deviceControllerKey=" + deviceControllerKey +
                ", deviceControllerStatusKey=" + deviceControllerStatusKey +
                ", branchKey=" + branchKey +
                ", agentKey=" + agentKey +
                ", lastDeviceControllerEventTypeKey=" + lastDeviceControllerEventTypeKey +
                ", lastStatusTime=" + lastStatusTime +
                ", lastEventTime=" + lastEventTime +
                '}';
    }
}
