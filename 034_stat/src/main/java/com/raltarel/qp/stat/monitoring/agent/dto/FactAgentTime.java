/*
 * Holds one per-date summary for an agent: connect duration, disconnect duration and number of
 * disconnects, each kept separately for the jiql and daemon sides. It is tied to an agent key and
 * a status row key. Unlike the other agent rows here, it does not extend StatTable and declares
 * its own id. Every numeric field except noData is boxed, so those fields stay null until set,
 * while noData starts at 0.
 */
package com.raltarel.qp.stat.monitoring.agent.dto;

public class FactAgentTime {
    private Long id;
    /**
     * Uses the same Integer type as FactAgentEvent's dateKey.
     */
    private Integer dateKey;
    private Long agentKey;
    /**
     * Key of an agent status row. It has the same Long type as the ids returned by
     * AsfAgentStatusRepository's update methods.
     */
    private Long asfAgentStatusKey;
    private Integer jiqlConnectDuration;
    private Integer jiqlDisconnectDuration;
    private Integer jiqlNumDisconnects;
    private Integer daemonConnectDuration;
    private Integer daemonDisconnectDuration;
    private Integer daemonNumDisconnects;
    /**
     * This is a primitive int initialised to 0, so a new object returns 0 from getNoData and the
     * value can never be null. The meaning of non-zero values is left to callers.
     */
    private int noData = 0;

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

    public Long getAgentKey() {
        return agentKey;
    }

    public void setAgentKey(Long agentKey) {
        this.agentKey = agentKey;
    }

    public Integer getJiqlConnectDuration() {
        return jiqlConnectDuration;
    }

    public void setJiqlConnectDuration(Integer jiqlConnectDuration) {
        this.jiqlConnectDuration = jiqlConnectDuration;
    }

    public Integer getJiqlDisconnectDuration() {
        return jiqlDisconnectDuration;
    }

    public void setJiqlDisconnectDuration(Integer jiqlDisconnectDuration) {
        this.jiqlDisconnectDuration = jiqlDisconnectDuration;
    }

    public Integer getJiqlNumDisconnects() {
        return jiqlNumDisconnects;
    }

    /**
     * The parameter name differs from the field, but the setter stores the value directly into
     * jiqlNumDisconnects. The daemon setter works the same way.
     */
    public void setJiqlNumDisconnects(Integer jiqlNumberOfDisconnects) {
        this.jiqlNumDisconnects = jiqlNumberOfDisconnects;
    }

    public Integer getDaemonConnectDuration() {
        return daemonConnectDuration;
    }

    public void setDaemonConnectDuration(Integer daemonConnectDuration) {
        this.daemonConnectDuration = daemonConnectDuration;
    }

    public Integer getDaemonDisconnectDuration() {
        return daemonDisconnectDuration;
    }

    public void setDaemonDisconnectDuration(Integer daemonDisconnectDuration) {
        this.daemonDisconnectDuration = daemonDisconnectDuration;
    }

    public Integer getDaemonNumDisconnects() {
        return daemonNumDisconnects;
    }

    public void setDaemonNumDisconnects(Integer daemonNumberOfDisconnects) {
        this.daemonNumDisconnects = daemonNumberOfDisconnects;
    }

    public Long getAsfAgentStatusKey() {
        return asfAgentStatusKey;
    }

    public void setAsfAgentStatusKey(Long asfAgentStatusKey) {
        this.asfAgentStatusKey = asfAgentStatusKey;
    }

    public int getNoData() {
        return noData;
    }
    public void setNoData(int noData) {this.noData = noData;}

    @Override
    public String toString() {
        return "FactAgentTime{" +
                "id=" + id +
                ", dateKey=" + dateKey +
                ", agentKey=" + agentKey +
                ", asfAgentStatusKey=" + asfAgentStatusKey +
                ", jiqlConnectDuration=" + jiqlConnectDuration +
                ", jiqlDisconnectDuration=" + jiqlDisconnectDuration +
                ", jiqlNumDisconnects=" + jiqlNumDisconnects +
                ", daemonConnectDuration=" + daemonConnectDuration +
                ", daemonDisconnectDuration=" + daemonDisconnectDuration +
                ", daemonNumDisconnects=" + daemonNumDisconnects +
                ", noData=" + noData +
                '}';
    }
}
