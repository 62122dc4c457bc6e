/*
 * Holds one per-day summary row for a device: the date, device, branch, agent and unit keys,
 * connect and disconnect durations, a disconnect count, the key of the current status row, and a
 * no-data marker. Like the controller summary, it does not extend StatTable and carries its own
 * id. All members are accessors that store or return values unchanged, so no totals are computed
 * here.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

public class FactDeviceTime {
    /**
     * Own row id, null until setId is called.
     */
    private Long id;

    // dim_date_ext.date_key
    private Integer dateKey;

    // dim_device.id
    private Long deviceKey;

    // dim_branch.id
    private Long branchKey;

    // dim_agent.id
    private Long agentKey;

    // dim_unit.id
    private Long unitKey;

    // total device connect duration during the day
    private Integer deviceConnectDuration;

    // total device disconnect duration during the day
    private Integer deviceDisconnectDuration;

    // number of times the device disconnected
    private Integer deviceNumDisconnects;

    // asf_device_status.id of current device status
    private Long asfDeviceStatusKey;

    // used for fast identification if a device has no data at all
    private int  noData = 0;

    public FactDeviceTime() {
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

    public Long getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(Long deviceKey) {
        this.deviceKey = deviceKey;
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

    public Integer getDeviceConnectDuration() {
        return deviceConnectDuration;
    }

    /**
     * deviceConnectDuration and deviceDisconnectDuration are independent Integers; nothing here
     * requires them to be set together or keeps their sum within any range.
     */
    public void setDeviceConnectDuration(Integer deviceConnectDuration) {
        this.deviceConnectDuration = deviceConnectDuration;
    }

    public Integer getDeviceDisconnectDuration() {
        return deviceDisconnectDuration;
    }

    public void setDeviceDisconnectDuration(Integer deviceDisconnectDuration) {
        this.deviceDisconnectDuration = deviceDisconnectDuration;
    }

    public Integer getDeviceNumDisconnects() {
        return deviceNumDisconnects;
    }

    /**
     * Count of disconnects, boxed so an unset count reads null rather than 0, unlike noData.
     */
    public void setDeviceNumDisconnects(Integer deviceNumDisconnects) {
        this.deviceNumDisconnects = deviceNumDisconnects;
    }

    public Long getAsfDeviceStatusKey() {
        return asfDeviceStatusKey;
    }

    public void setAsfDeviceStatusKey(Long asfDeviceStatusKey) {
        this.asfDeviceStatusKey = asfDeviceStatusKey;
    }

    public int getNoData() {
        return noData;
    }

    /**
     * noData is a primitive int that starts at 0, so getNoData never returns null; the setter
     * keeps whatever value it receives.
     */
    public void setNoData(int noData) {
        this.noData = noData;
    }

    @Override
    public String toString() {
        // Prints id and every field in declaration order, ending with noData; the boxed fields
        // print as null when unset.
        return "FactDeviceTime{" +
                "id=" + id +
                ", dateKey=" + dateKey +
                ", deviceKey=" + deviceKey +
                ", branchKey=" + branchKey +
                ", agentKey=" + agentKey +
                ", unitKey=" + unitKey +
                ", deviceConnectDuration=" + deviceConnectDuration +
                ", deviceDisconnectDuration=" + deviceDisconnectDuration +
                ", deviceNumDisconnects=" + deviceNumDisconnects +
                ", asfDeviceStatusKey=" + asfDeviceStatusKey +
                ", noData=" + noData +
                '}';
    }
}
