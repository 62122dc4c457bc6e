/*
 * Agent dimension row: origin id, name, host, the keys of its JIQL and daemon version rows, and
 * start and end timestamps, on top of the id inherited from StatTable. Versions are held as keys
 * into their own version rows rather than as version strings.
 */
package com.raltarel.qp.stat.monitoring.agent.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;
import java.sql.Timestamp;

/**
 * Row of dim_agent. An agent is retired once its end date is set.
 */
public class DimAgent extends StatTable {

    /**
     * A string here, while the device, unit and controller rows use Long origin ids.
     */
    private String originId;
    private String name;
    private String host;
    /**
     * Stays null when the event's agent has no version, since getDimAgent in StatDeviceEventUtil
     * only sets it when a version is present.
     */
    private Long jiqlVersionKey;
    private Long daemonVersionKey;
    private Timestamp startDate;
    private Timestamp endDate;

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Long getJiqlVersionKey() {
        return jiqlVersionKey;
    }

    public void setJiqlVersionKey(Long jiqlVersionKey) {
        this.jiqlVersionKey = jiqlVersionKey;
    }

    public Long getDaemonVersionKey() {
        return daemonVersionKey;
    }

    public void setDaemonVersionKey(Long daemonVersionKey) {
        this.daemonVersionKey = daemonVersionKey;
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public void setStartDate(Timestamp startDate) {
        this.startDate = startDate;
    }

    public Timestamp getEndDate() {
        return endDate;
    }

    public void setEndDate(Timestamp endDate) {
        this.endDate = endDate;
    }
}
