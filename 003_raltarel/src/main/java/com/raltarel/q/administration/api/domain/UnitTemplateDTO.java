/*
 * Carries a unit template between the administration API and its callers as a mutable serializable
 * bean with no validation; every field, including the unit limit, may be null.
 */
package com.raltarel.q.administration.api.domain;

import com.raltarel.qp.api.UnitType;

import java.io.Serializable;

/**
 * A unit template: its type, version, the most units of it a branch may have, and its definition.
 */
public class UnitTemplateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String name;

    private String description;

    private UnitType unitType;

    /**
     * Version kept as text, so comparing versions is left to the caller.
     */
    private String unitTemplateVersion;

    /**
     * Boxed, so an unset limit is null rather than zero.
     */
    private Integer maxNoOfUnits;

    /**
     * The template definition as one opaque string; nothing here parses or checks it.
     */
    private String data;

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

    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public String getUnitTemplateVersion() {
        return unitTemplateVersion;
    }

    public void setUnitTemplateVersion(String unitTemplateVersion) {
        this.unitTemplateVersion = unitTemplateVersion;
    }

    public Integer getMaxNoOfUnits() {
        return maxNoOfUnits;
    }

    public void setMaxNoOfUnits(Integer maxNoOfUnits) {
        this.maxNoOfUnits = maxNoOfUnits;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
