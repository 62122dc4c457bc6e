/*
 * Describes one configurable unit parameter. It keeps its id, label, description and
 * ParameterType, its current and default values, a privilege and read and write levels as strings,
 * a regular expression, sort order and size, multi-select and mandatory flags, and lists of
 * options and filters. None of these is applied here: the value is not tested against the regular
 * expression or the options, and the default does not fill an empty value. Both lists start empty
 * and are replaced whole by their setters.
 */
package com.raltarel.qp.api.domain;

import com.raltarel.qp.core.xml.template.ParameterType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UnitParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String label;
    private String description;
    private ParameterType parameterType;
    /**
     * Kept apart from defaultValue; a null value is not replaced by the default here.
     */
    private String value;
    private String defaultValue;
    /**
     * Stored as plain strings, as are readLevel and writeLevel; nothing here compares or orders
     * them.
     */
    private String privilege;
    private String readLevel;
    private String writeLevel;
    /**
     * Held as text only, never compiled or matched in this class.
     */
    private String regExp;
    /**
     * Boxed, so null means unset, while multiSelect and mandatory are primitives that default to
     * false.
     */
    private Integer sortOrder;
    /**
     * No range check, so zero or negative sizes are stored as given.
     */
    private Integer size;
    /**
     * Not checked against the number of options or against value.
     */
    private boolean multiSelect;
    /**
     * Nothing here rejects an empty value when this is true.
     */
    private boolean mandatory;
    /**
     * Starts empty; a parameter with no options returns an empty list rather than null.
     */
    private List<UnitParamOptionDTO> options = new ArrayList<>();
    /**
     * Starts empty, like options, and is handed out as the live list.
     */
    private List<UnitParamFilterDTO> filters = new ArrayList<>();

    public UnitParamDTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ParameterType getParameterType() {
        return parameterType;
    }

    public void setParameterType(ParameterType parameterType) {
        this.parameterType = parameterType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public String getReadLevel() {
        return readLevel;
    }

    public void setReadLevel(String readLevel) {
        this.readLevel = readLevel;
    }

    public String getWriteLevel() {
        return writeLevel;
    }

    public void setWriteLevel(String writeLevel) {
        this.writeLevel = writeLevel;
    }

    public String getRegExp() {
        return regExp;
    }

    public void setRegExp(String regExp) {
        this.regExp = regExp;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Returns the stored list itself, so changes through it change this parameter.
     */
    public List<UnitParamOptionDTO> getOptions() {
        return options;
    }

    /**
     * Keeps the given reference without copying it and accepts null.
     */
    public void setOptions(List<UnitParamOptionDTO> options) {
        this.options = options;
    }

    public List<UnitParamFilterDTO> getFilters() {
        return filters;
    }

    public void setFilters(List<UnitParamFilterDTO> filters) {
        this.filters = filters;
    }
}
