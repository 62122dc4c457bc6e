/*
 * Maps one row of surface_widget_attributes, read and written through its getters. The row is tied
 * to its surface application only by the surface_application_id column, which the owning
 * application's mapping fills in; this class holds no reference back. As with the application, the
 * caller assigns the id.
 */
package com.raltarel.qp.jiql.core.surface.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * An attribute of a widget of a surface application, with central's id.
 */
@Entity
@Table(name = "surface_widget_attributes")
public class JiqlWidgetAttributeJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String key;
    private String name;
    private String type;
    private String value;
    private String description;
    private String widgetComponentId;
    private String widgetIdentifier;

    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Mapped to the column attribute_key rather than key, so native queries must use that column
     * name.
     */
    @Column(name = "attribute_key")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The value may be long text, so it is kept as a character large object through StringClobType
     * in the column attribute_value.
     */
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "attribute_value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Column(name = "widget_component_id")
    public String getWidgetComponentId() {
        return widgetComponentId;
    }

    public void setWidgetComponentId(String widgetComponentId) {
        this.widgetComponentId = widgetComponentId;
    }

    @Column(name = "widget_identifier")
    public String getWidgetIdentifier() {
        return widgetIdentifier;
    }

    public void setWidgetIdentifier(String widgetIdentifier) {
        this.widgetIdentifier = widgetIdentifier;
    }
}
