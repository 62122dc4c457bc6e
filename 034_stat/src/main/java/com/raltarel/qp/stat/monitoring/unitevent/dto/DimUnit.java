/*
 * Holds one unit row: its source id, logic id, textual unit id and name, and the device
 * controller, branch and unit type it is linked to by key. It also carries a start and end time
 * and a template string. It extends StatTable and adds only plain accessors. No field is
 * validated, so nulls and empty strings pass through unchanged.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

import java.sql.Timestamp;

/**
 * Data class representing a unit
 */
public class DimUnit extends StatTable {
    private Long originId;

    /**
     * logicId is a boxed Integer, unlike the Long key fields, and unitId below is held as text
     * rather than as a number.
     */
    private Integer logicId;

    private String unitId;

    private Long deviceControllerKey;

    private String name;

    private Long branchKey;

    private Long unitTypeKey;

    /**
     * startDate and endDate are independent Timestamps; nothing here requires endDate to follow
     * startDate or to be set at all.
     */
    private Timestamp startDate;

    private Timestamp endDate;

    private String template;

    public DimUnit() {
    }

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

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBranchKey() {
        return branchKey;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public Long getUnitTypeKey() {
        return unitTypeKey;
    }

    public void setUnitTypeKey(Long unitTypeKey) {
        this.unitTypeKey = unitTypeKey;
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

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public Long getDeviceControllerKey() {
        return deviceControllerKey;
    }

    public void setDeviceControllerKey(Long deviceControllerKey) {
        this.deviceControllerKey = deviceControllerKey;
    }

    @Override
    public String toString() {
        // Prints fields in declaration order and wraps each String value in single quotes, so an
        // empty name prints as name='' while a null one prints as name='null'.
        return "DimUnit{" +
                "originId=" + originId +
                ", logicId=" + logicId +
                ", unitId='" + unitId + '\'' +
                ", deviceControllerKey=" + deviceControllerKey +
                ", name='" + name + '\'' +
                ", branchKey=" + branchKey +
                ", unitTypeKey=" + unitTypeKey +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", template='" + template + '\'' +
                '}';
    }
}
