/*
 * Holds one unit's id, branch id, logic id, name, UnitType, configuration and device list as
 * serializable mutable state. The id is a Long while the branch and logic ids are Integers, so the
 * types differ when values are copied between them. The configuration field is typed by the fully
 * qualified com.raltarel.qp.api.Configuration, and the device list starts empty.
 */
package com.raltarel.qp.api.domain;

import com.raltarel.qp.api.UnitType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Unit implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long, unlike the Integer ids of other units in these DTOs, so copying it into an Integer
     * field needs an explicit narrowing.
     */
    private Long id;
    private Integer branchId;
    private Integer logicId;
    private String name;
    private UnitType unitType;
    /**
     * Written with its fully qualified type name; nothing in this class reads or checks it.
     */
    private com.raltarel.qp.api.Configuration configuration;
    /**
     * Starts empty, so a new unit lists no devices instead of null.
     */
    private List<DeviceDTO> devices = new ArrayList<>();

    public Unit() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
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

    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public com.raltarel.qp.api.Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(com.raltarel.qp.api.Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Returns the live list, so devices added through it belong to this unit.
     */
    public List<DeviceDTO> getDevices() {
        return devices;
    }

    /**
     * Keeps the given reference; a null argument is accepted.
     */
    public void setDevices(List<DeviceDTO> devices) {
        this.devices = devices;
    }
}
