/*
 * Holds one agent status row: a status key and its time, plus a last event type key and its time,
 * kept separately for the jiql side and the daemon side, together with the agent key and origin id
 * that identify the agent. AsfAgentStatusRepository looks these rows up by origin id. It inserts a
 * new row when none exists, and otherwise passes the object to the DAO's updateJiqlStatus or
 * updateDaemonStatus, so a caller usually fills only one side before saving.
 */
package com.raltarel.qp.stat.monitoring.agent.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

import java.sql.Timestamp;

public class AsfAgentStatus extends StatTable {
    private Long agentKey;
    /**
     * Key the repository uses to find the stored row. The row id itself comes from the inherited
     * getId.
     */
    private String originId;
    /**
     * If this is still null when the repository inserts a new row, it is set to the key of the
     * DISCONNECT jiql event type (see setDisconnectedIfMissingStatus in AsfAgentStatusRepository).
     * The same applies to daemonStatusKey.
     */
    private Long jiqlStatusKey;
    private Long daemonStatusKey;
    private Long lastJiqlEventTypeKey;
    private Long lastDaemonEventTypeKey;
    private Timestamp jiqlStatusTime;
    private Timestamp daemonStatusTime;
    private Timestamp jiqlEventTime;
    private Timestamp daemonEventTime;

    public Long getAgentKey() {
        return agentKey;
    }

    public void setAgentKey(Long agentKey) {
        this.agentKey = agentKey;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public Long getJiqlStatusKey() {
        return jiqlStatusKey;
    }

    public void setJiqlStatusKey(Long jiqlStatusKey) {
        this.jiqlStatusKey = jiqlStatusKey;
    }

    public Long getDaemonStatusKey() {
        return daemonStatusKey;
    }

    public void setDaemonStatusKey(Long daemonStatusKey) {
        this.daemonStatusKey = daemonStatusKey;
    }

    public Long getLastJiqlEventTypeKey() {
        return lastJiqlEventTypeKey;
    }

    public void setLastJiqlEventTypeKey(Long lastJiqlEventTypeKey) {
        this.lastJiqlEventTypeKey = lastJiqlEventTypeKey;
    }

    public Long getLastDaemonEventTypeKey() {
        return lastDaemonEventTypeKey;
    }

    public void setLastDaemonEventTypeKey(Long lastDaemonEventTypeKey) {
        this.lastDaemonEventTypeKey = lastDaemonEventTypeKey;
    }

    public Timestamp getJiqlStatusTime() {
        return jiqlStatusTime;
    }

    public void setJiqlStatusTime(Timestamp jiqlStatusTime) {
        this.jiqlStatusTime = jiqlStatusTime;
    }

    public Timestamp getDaemonStatusTime() {
        return daemonStatusTime;
    }

    public void setDaemonStatusTime(Timestamp daemonStatusTime) {
        this.daemonStatusTime = daemonStatusTime;
    }

    public Timestamp getJiqlEventTime() {
        return jiqlEventTime;
    }

    public void setJiqlEventTime(Timestamp jiqlEventTime) {
        this.jiqlEventTime = jiqlEventTime;
    }

    public Timestamp getDaemonEventTime() {
        return daemonEventTime;
    }

    public void setDaemonEventTime(Timestamp daemonEventTime) {
        this.daemonEventTime = daemonEventTime;
    }

    @Override
    public String toString() {
        // The id is read through getId(), which this class inherits because it declares no id
        // field of its own.
        return "FactAgentStatus{" +
                "id=" + getId() +
                    "agentKey=" + agentKey +
                ", originId=" + originId +
                ", jiqlStatusKey=" + jiqlStatusKey +
                ", daemonStatusKey=" + daemonStatusKey +
                ", lastJiqlEventTypeKey=" + lastJiqlEventTypeKey +
                ", lastDaemonEventTypeKey=" + lastDaemonEventTypeKey +
                ", jiqlStatusTime=" + jiqlStatusTime +
                ", daemonStatusTime=" + daemonStatusTime +
                ", jiqlEventTime=" + jiqlEventTime +
                ", daemonEventTime=" + daemonEventTime +
                '}';
    }
}
