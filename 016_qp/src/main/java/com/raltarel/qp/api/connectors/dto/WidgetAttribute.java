/*
 * Describes one configurable attribute of a widget: the widget and component it belongs to, its
 * key, display name, description, type and value. Every field is a String except the Integer id;
 * the class is a JAXB root element and Java-serializable, with get/set pairs only.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WidgetAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String widgetIdentifier;
    private String widgetComponentId;
    /**
     * key and name are separate free Strings; no uniqueness is enforced here.
     */
    private String key;
    private String name;
    private String description;
    /**
     * The type is held as text and value is never checked against it, so the stored value may not
     * match the declared type.
     */
    private String type;
    private String value;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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
