/*
 * Names an equipment profile and lists its units, carried as serializable mutable fields.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EquipmentProfileDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    /**
     * Starts empty, so a new profile reports no units instead of null.
     */
    private List<ProfileUnitDTO> units = new ArrayList<>();

    public EquipmentProfileDto() {
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list, so units added through it belong to this profile.
     */
    public List<ProfileUnitDTO> getUnits() {
        return units;
    }

    /**
     * Stores the given reference directly, with no copy made and no null check.
     */
    public void setUnits(List<ProfileUnitDTO> units) {
        this.units = units;
    }
}
