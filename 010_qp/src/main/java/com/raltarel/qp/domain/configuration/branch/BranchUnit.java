/*
 * Holds a branch unit's id, logic id, name and UnitType as mutable fields. With no constructor but
 * the default one, every field starts null until a setter fills it.
 */
package com.raltarel.qp.domain.configuration.branch;

import com.raltarel.qp.api.UnitType;

/**
 * A unit of a branch.
 */
public class BranchUnit {

    /**
     * Kept separate from logicId; the two are set independently and nothing here links them.
     */
    private Integer id;
    private Integer logicId;
    private String name;
    private UnitType unitType;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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
}
