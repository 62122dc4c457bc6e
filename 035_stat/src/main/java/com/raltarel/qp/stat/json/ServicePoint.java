/*
 * Bean for a service point's id, name and equipment unit name. Jackson maps the JSON key
 * equipment_unit_name onto equipmentUnitName, while id and name use keys equal to their field
 * names.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Service point in statistics, with the name of its equipment unit.
 */
public class ServicePoint {

    private Long id;
    private String name;
    /**
     * The annotation renames the whole property, linking field, getter and setter. Without it,
     * Jackson would expect the key equipmentUnitName and leave this field null for snake_case
     * input.
     */
    @JsonProperty("equipment_unit_name")
    private String equipmentUnitName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEquipmentUnitName() {
        return equipmentUnitName;
    }

    public void setEquipmentUnitName(String equipmentUnitName) {
        this.equipmentUnitName = equipmentUnitName;
    }
}
