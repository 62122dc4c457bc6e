/*
 * Holds one per-day summary row for a device controller: the date, branch, agent and controller
 * keys, the related status row key, connected and disconnected durations, a disconnect count, and
 * a no-data marker. Unlike the event classes, it does not extend StatTable and keeps its own id
 * with a getter and setter. It has only accessors, so durations and counts are stored as given,
 * with no sums or checks.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

public class FactDeviceControllerTime {
    /**
     * Own row id, boxed so it reads null until setId is called.
     */
    private Long id;

    // dim_date_ext.date_key
    private Integer dateKey;

    // dim_branch.id
    private Long branchKey;

    // dim_agent.id
    private Long agentKey;

    // dim_device_controller.id
    private Long deviceControllerKey;

    // asf_device_controller_status.id
    private Long asfDeviceControllerStatusKey;

    // used for fast identification if a device controller has no data at all
    private int  noData = 0;

    // total device connected time during the day
    private Integer connectDuration;

    // total device disconnected time during the day
    private Integer disconnectDuration;

    // number of times the device disconnected
    private Integer numDisconnects;

    public FactDeviceControllerTime() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getDateKey() {
        return dateKey;
    }

    public void setDateKey(Integer dateKey) {
        this.dateKey = dateKey;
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

    public Long getDeviceControllerKey() {
        return deviceControllerKey;
    }

    public void setDeviceControllerKey(Long deviceControllerKey) {
        this.deviceControllerKey = deviceControllerKey;
    }

    public Integer getConnectDuration() {
        return connectDuration;
    }

    /**
     * connectDuration and disconnectDuration are set separately, and neither value nor their sum
     * is checked against any limit.
     */
    public void setConnectDuration(Integer connectDuration) {
        this.connectDuration = connectDuration;
    }

    public Integer getDisconnectDuration() {
        return disconnectDuration;
    }

    public void setDisconnectDuration(Integer disconnectDuration) {
        this.disconnectDuration = disconnectDuration;
    }

    public Integer getNumDisconnects() {
        return numDisconnects;
    }

    public void setNumDisconnects(Integer numDisconnects) {
        this.numDisconnects = numDisconnects;
    }

    public Long getAsfDeviceControllerStatusKey() {
        return asfDeviceControllerStatusKey;
    }

    public void setAsfDeviceControllerStatusKey(Long asfDeviceControllerStatusKey) {
        this.asfDeviceControllerStatusKey = asfDeviceControllerStatusKey;
    }

    /**
     * noData is a primitive int initialised to 0, so it is never null and is 0 on a new object,
     * while the Integer durations and count start as null.
     */
    public int getNoData() {
        return noData;
    }

    public void setNoData(int noData) {
        this.noData = noData;
    }

    @Override
    public String toString() {
        // Single-line form listing id and every field in declaration order, with noData included
        // as a plain number.
        return "FactDeviceControllerTime{" + "id=" + id + ", dateKey=" + dateKey + ", branchKey=" + branchKey
                + ", agentKey=" + agentKey + ", deviceControllerKey=" + deviceControllerKey
                + ", asfDeviceControllerStatusKey=" + asfDeviceControllerStatusKey + ", noData=" + noData
                + ", connectDuration=" + connectDuration + ", disconnectDuration=" + disconnectDuration
                + ", numDisconnects=" + numDisconnects + '}';
    }
}
