/*
 * Mutable description of one unit as the agent reports it, with three identifiers: the Long id,
 * the String unitId and the Integer logicId. deviceControllerId is a Long, like id, whereas unitId
 * is text. Every field starts null and is set only through its setter.
 */
package com.raltarel.qp.stat.event.device;

/**
 * A unit as reported by the agent; deviceControllerId is the unit id of its device controller's unit.
 */
public class Unit {

    private Long id;
    private String unitId;
    private String name;
    private Integer logicId;
    /**
     * Template and unit type are free text; no set of allowed values is enforced here.
     */
    private String template;
    private String unitType;
    /**
     * Boxed like the other ids, so a unit without this link keeps null.
     */
    private Long deviceControllerId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Integer getLogicId() {
        return logicId;
    }

    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public Long getDeviceControllerId() {
        return deviceControllerId;
    }

    public void setDeviceControllerId(Long deviceControllerId) {
        this.deviceControllerId = deviceControllerId;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, nulls included.
        return "Unit{" +
                "id=" + id +
                ", unitId='" + unitId + '\'' +
                ", name='" + name + '\'' +
                ", logicId=" + logicId +
                ", template='" + template + '\'' +
                ", unitType='" + unitType + '\'' +
                ", deviceControllerId=" + deviceControllerId +
                '}';
    }
}
