/*
 * Serializable description of a profile unit. It holds id, name and description, the unit type's
 * id, name and description, the unit template name, two unit counts and a type string. It also has
 * lists of UnitParamDTO parameters and DeviceDTO devices. No constructor is declared, so the
 * default one leaves every scalar null and only the two lists non-null.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProfileUnitDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    private Integer unitTypeId;
    private String unitTypeName;
    private String unitTypeDescription;
    private String unitTemplateName;
    /**
     * maxNoOfUnits and defaultNoUnits are independent boxed Integers. Nothing here checks one
     * against the other, so a default of 5 with a maximum of 3 is stored as given, and either may
     * be null.
     */
    private Integer maxNoOfUnits;
    private Integer defaultNoUnits;
    private String type;
    private List<UnitParamDTO> parameters = new ArrayList<>();
    private List<DeviceDTO> devices = new ArrayList<>();
    /**
     * tempId is separate from id and is written only through setTempId; no method here links the
     * two.
     */
    private Integer tempId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMaxNoOfUnits() {
        return maxNoOfUnits;
    }

    public void setMaxNoOfUnits(Integer maxNoOfUnits) {
        this.maxNoOfUnits = maxNoOfUnits;
    }

    public Integer getDefaultNoUnits() {
        return defaultNoUnits;
    }

    public void setDefaultNoUnits(Integer defaultNoUnits) {
        this.defaultNoUnits = defaultNoUnits;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnitTypeDescription() {
        return unitTypeDescription;
    }

    public void setUnitTypeDescription(String unitTypeDescription) {
        this.unitTypeDescription = unitTypeDescription;
    }

    public String getUnitTemplateName() {
        return unitTemplateName;
    }

    public void setUnitTemplateName(String unitTemplateName) {
        this.unitTemplateName = unitTemplateName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getUnitTypeId() {
        return unitTypeId;
    }

    public void setUnitTypeId(Integer unitTypeId) {
        this.unitTypeId = unitTypeId;
    }

    public String getUnitTypeName() {
        return unitTypeName;
    }

    public void setUnitTypeName(String unitTypeName) {
        this.unitTypeName = unitTypeName;
    }

    /**
     * Takes the caller's list by reference. If null is set, addDevice throws NullPointerException
     * because it calls add on the field without a check.
     */
    public void setDevices(List<DeviceDTO> devices) {
        this.devices = devices;
    }

    public List<DeviceDTO> getDevices() {
        return devices;
    }

    public void addDevice(DeviceDTO deviceDto) {
        devices.add(deviceDto);
    }

    public List<UnitParamDTO> getParameters() {
        return parameters;
    }

    public void setParameters(List<UnitParamDTO> parameters) {
        this.parameters = parameters;
    }

    public Integer getTempId() {
        return tempId;
    }

    public void setTempId(Integer tempId) {
        this.tempId = tempId;
    }
}
