/*
 * Maps one attribute of a widget in a surface application to tsa_widget_attribute: which widget
 * and component it belongs to, its key, display name, description, type and value. Each row points
 * at its SurfaceApplication through surface_application_id, and many rows can share one
 * application and one widget.
 */
package com.raltarel.qp.core.domain.se;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "tsa_widget_attribute")
public class TSAWidgetAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn from the 'tsa_widget_attributes' row of id_gen, 50 per reservation.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "tsa_widget_attributes", allocationSize = 50)
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "surface_application_id")
    private SurfaceApplication surfaceApplication;

    /**
     * widgetIdentifier and widgetComponentId are free strings. No uniqueness over them is mapped,
     * so the same key can appear twice for one widget.
     */
    @Column(name = "widget_identifier")
    private String widgetIdentifier;

    @Column(name = "widget_component_id")
    private String widgetComponentId;

    /**
     * The field key is stored in column attr_key, and value in attr_value. SQL written by hand
     * must use those column names, while JPQL uses the field names.
     */
    @Column(name = "attr_key")
    private String key;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * type is a plain string, unlike the enum used by parameter definitions, so any text is
     * accepted.
     */
    @Column(name = "type")
    private String type;

    @Lob
    @Column(name = "attr_value")
    private String value;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public SurfaceApplication getSurfaceApplication() {
        return surfaceApplication;
    }

    public void setSurfaceApplication(SurfaceApplication surfaceApplication) {
        this.surfaceApplication = surfaceApplication;
    }

    public String getWidgetIdentifier() {
        return widgetIdentifier;
    }

    public void setWidgetIdentifier(String widgetIdentifier) {
        this.widgetIdentifier = widgetIdentifier;
    }

    public String getWidgetComponentId() {
        return widgetComponentId;
    }

    public void setWidgetComponentId(String widgetComponentId) {
        this.widgetComponentId = widgetComponentId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
