/*
 * Device dimension row: origin id, logic id, name, IP address, firmware version, the keys of its
 * device type and unit rows, and start and end timestamps, on top of the id inherited from
 * StatTable. getOrCreateDimDevice in StatDeviceEventUtil fills every field except the dates and
 * takes both keys from rows it resolved beforehand.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;
import java.sql.Timestamp;

/**
 * Row of dim_device; the current row of a device has no end date.
 */
public class DimDevice extends StatTable {

    private Long originId;
    private Integer logicId;
    private String name;
    /**
     * Kept as text, so no address format is checked here.
     */
    private String ip;
    /**
     * These are ids of a DimDeviceType row and a DimUnit row, not origin ids from the event.
     */
    private Long deviceTypeKey;
    private Long unitKey;
    private String firmwareVersion;
    /**
     * Timestamps, unlike the day-only Date fields of the db.scd dimensions.
     */
    private Timestamp startDate;
    private Timestamp endDate;

    public Long getOriginId() {
        return originId;
    }

    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    public Integer getLogicId() {
        return logicId;
    }

    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Long getDeviceTypeKey() {
        return deviceTypeKey;
    }

    public void setDeviceTypeKey(Long deviceTypeKey) {
        this.deviceTypeKey = deviceTypeKey;
    }

    public Long getUnitKey() {
        return unitKey;
    }

    public void setUnitKey(Long unitKey) {
        this.unitKey = unitKey;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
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
