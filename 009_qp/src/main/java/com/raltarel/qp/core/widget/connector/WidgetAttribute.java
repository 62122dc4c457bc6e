/*
 * Holds one configurable attribute of a widget: its key, type, display name, description, value as
 * given by the server and a resolved value.
 */
package com.raltarel.qp.core.widget.connector;

import java.io.Serializable;

/**
 * A configurable attribute of a widget.
 */
public class WidgetAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String type;
    private String name;
    private String description;
    private String value;
    /**
     * The connector service always passes null here when parsing server replies; anything else
     * must be set with setResolvedValue.
     */
    private String resolvedValue;

    public WidgetAttribute() {
    }

    /**
     * Argument order is key, type, name, description, value, resolvedValue; all are strings, so a
     * swap would compile without complaint.
     */
    public WidgetAttribute(String key, String type, String name, String description, String value, String resolvedValue) {
        this.key = key;
        this.type = type;
        this.name = name;
        this.description = description;
        this.value = value;
        this.resolvedValue = resolvedValue;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getResolvedValue() {
        return resolvedValue;
    }

    public void setResolvedValue(String resolvedValue) {
        this.resolvedValue = resolvedValue;
    }
}
