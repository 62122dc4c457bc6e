/*
 * Describes one configurable unit parameter for the GWT client: identity and texts, type, current
 * and default value, access levels, a validation pattern, ordering and size, plus options to pick
 * from and filters. Apart from isWriteAllowed it only stores values; nothing here applies the
 * regexp, the mandatory flag or the options. It travels over GWT RPC, so its fields must stay of
 * serializable types.
 */
package com.raltarel.qp.common.client.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class UnitParameterUI implements IsSerializable {

    private String id;
    private String label;
    private String description;
    private UnitParameterType parameterType;
    /**
     * value and defaultValue are both plain strings; nothing here falls back to the default when
     * value is null.
     */
    private String value;
    private String defaultValue;
    private String privilege;
    /**
     * Level strings are free text. isWriteAllowed searches writeLevel by substring, and no method
     * here consults readLevel.
     */
    private String readLevel;
    private String writeLevel;
    private String regexp;
    /**
     * Boxed, so sortOrder and size can be null when not given.
     */
    private Integer sortOrder;
    private Integer size;
    /**
     * Primitives: multiSelect and mandatory read false until set.
     */
    private boolean multiSelect;
    private boolean mandatory;
    /**
     * Both lists start empty and are handed out live by the getters; a setter can swap in another
     * list or null.
     */
    private List<UnitParamOptionUI> options = new ArrayList<UnitParamOptionUI>();
    private List<UnitParamFilterUI> filters = new ArrayList<UnitParamFilterUI>();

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

    public UnitParameterType getParameterType() {
        return parameterType;
    }

    public void setParameterType(UnitParameterType parameterType) {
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

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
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

    public List<UnitParamOptionUI> getOptions() {
        return options;
    }

    public void setOptions(List<UnitParamOptionUI> options) {
        this.options = options;
    }

    public List<UnitParamFilterUI> getFilters() {
        return filters;
    }

    public void setFilters(List<UnitParamFilterUI> filters) {
        this.filters = filters;
    }

    /**
     * True when the write level names the given (lower case) level.
     */
    public boolean isWriteAllowed(String level) {
        // Only writeLevel is lower-cased, so the argument must already be lower case: writeLevel
        // "Admin,Supervisor" allows "admin" but not "Admin". The match is a substring test, so
        // "super" also passes. A null writeLevel always gives false.
        return writeLevel != null && writeLevel.toLowerCase().contains(level);
    }
}
