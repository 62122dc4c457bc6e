/*
 * Device controller dimension row: origin id, unit id string, branch key, name, template and start
 * and end timestamps, on top of the id inherited from StatTable. getOrCreateDimDeviceController
 * fills it from the controller's unit, with that unit's id as origin id and a DimBranch id as
 * branch key, and leaves the dates unset.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;
import java.sql.Timestamp;

/**
 * Row of dim_dc (device controller); the template is stored as unit_template.
 */
public class DimDeviceController extends StatTable {

    private Long originId;
    /**
     * A string, separate from the Long originId, although both are copied from the same unit.
     */
    private String unitId;
    private Long branchKey;
    private String name;
    private String template;
    private Timestamp startDate;
    private Timestamp endDate;

    public Long getOriginId() {
        return originId;
    }

    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public Long getBranchKey() {
        return branchKey;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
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
