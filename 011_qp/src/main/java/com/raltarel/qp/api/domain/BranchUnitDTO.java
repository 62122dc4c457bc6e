/*
 * Carries a branch unit's identity, descriptive text, type details, counts, disabled flag,
 * parameter list and identifier list as serializable mutable state. None of the fields is computed
 * from another: the UnitType enum, the separate unit type id and name, and the template name are
 * each set on their own. Both lists start empty and are replaced whole by their setters.
 */
package com.raltarel.qp.api.domain;

import com.raltarel.qp.api.UnitType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BranchUnitDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    /**
     * Set separately from unitTypeId and unitTypeName; nothing here keeps the three consistent.
     */
    private UnitType type;
    private Integer unitTypeId;
    private String unitTypeName;
    private String unitTemplateName;
    private Integer branchProfileUnitId;
    /**
     * Not checked against maxNoOfUnits, so a value above the maximum is stored as given.
     */
    private Integer numberOfUnits;
    private Integer maxNoOfUnits;
    /**
     * A boxed Boolean, so null means unset and is distinct from false.
     */
    private Boolean disabled;
    /**
     * Starts empty, so a new instance returns an empty list rather than null.
     */
    private List<UnitParamDTO> parameters = new ArrayList<>();
    private List<UnitIdentifierDTO> unitIdentifiers = new ArrayList<>();

    public BranchUnitDTO() {
    }

    /**
     * Fills only id, name, description and type; the counts, type id and name, template name and
     * disabled flag stay null, and the lists stay empty.
     */
    public BranchUnitDTO(Integer id, String name, String description, UnitType type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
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

    public UnitType getType() {
        return type;
    }

    public void setType(UnitType type) {
        this.type = type;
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

    public String getUnitTemplateName() {
        return unitTemplateName;
    }

    public void setUnitTemplateName(String unitTemplateName) {
        this.unitTemplateName = unitTemplateName;
    }

    public Integer getBranchProfileUnitId() {
        return branchProfileUnitId;
    }

    public void setBranchProfileUnitId(Integer branchProfileUnitId) {
        this.branchProfileUnitId = branchProfileUnitId;
    }

    public Integer getNumberOfUnits() {
        return numberOfUnits;
    }

    public void setNumberOfUnits(Integer numberOfUnits) {
        this.numberOfUnits = numberOfUnits;
    }

    public Integer getMaxNoOfUnits() {
        return maxNoOfUnits;
    }

    public void setMaxNoOfUnits(Integer maxNoOfUnits) {
        this.maxNoOfUnits = maxNoOfUnits;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Returns the live list, so changes made through it change this object.
     */
    public List<UnitParamDTO> getParameters() {
        return parameters;
    }

    /**
     * Keeps the given reference without copying it, and null is accepted.
     */
    public void setParameters(List<UnitParamDTO> parameters) {
        this.parameters = parameters;
    }

    public List<UnitIdentifierDTO> getUnitIdentifiers() {
        return unitIdentifiers;
    }

    public void setUnitIdentifiers(List<UnitIdentifierDTO> unitIdentifiers) {
        this.unitIdentifiers = unitIdentifiers;
    }
}
