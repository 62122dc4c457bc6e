/*
 * Carries one unit of an equipment profile between the GWT client and the server: its ids, name,
 * description, type strings and the list of its parameters. All state lives in plain fields read
 * and written through getters and setters, with no checks between them.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import java.util.ArrayList;
import java.util.List;

/**
 * A unit of an equipment profile. Units not yet saved carry a negative temporary id.
 */
public class UnitUI implements IsSerializable {

    private Integer id;
    /**
     * Kept apart from id; nothing here clears one when the other is set, so callers decide which
     * of the two identifies the unit.
     */
    private Integer tempId;
    private String name;
    private String description;
    private String type;
    private String unitTemplateName;
    private String unitTypeName;
    private String unitTypeDescription;
    /**
     * Starts as an empty list so callers can add parameters straight away without a null check;
     * passing null to setParameters removes that guarantee.
     */
    private List<UnitParameterUI> parameters = new ArrayList<UnitParameterUI>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getTempId() {
        return tempId;
    }

    public void setTempId(Integer tempId) {
        this.tempId = tempId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnitTemplateName() {
        return unitTemplateName;
    }

    public void setUnitTemplateName(String unitTemplateName) {
        this.unitTemplateName = unitTemplateName;
    }

    public String getUnitTypeName() {
        return unitTypeName;
    }

    public void setUnitTypeName(String unitTypeName) {
        this.unitTypeName = unitTypeName;
    }

    public String getUnitTypeDescription() {
        return unitTypeDescription;
    }

    public void setUnitTypeDescription(String unitTypeDescription) {
        this.unitTypeDescription = unitTypeDescription;
    }

    /**
     * Returns the live list, not a copy, so adding or removing entries changes this unit directly.
     */
    public List<UnitParameterUI> getParameters() {
        return parameters;
    }

    public void setParameters(List<UnitParameterUI> parameters) {
        this.parameters = parameters;
    }
}
