/*
 * JAXB element widgetAttribute whose eight fields, from id to widgetIdentifier, are all
 * attributes, with no child elements. Only id is an Integer; type, value and the widget references
 * are strings stored as given. JAXB fills the fields directly, and each setter replaces just one
 * field.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "widgetAttribute")
public class JiqlWidgetAttributeXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private Integer id;

    /**
     * key and name are separate attributes; nothing in this class ties them together or checks
     * them.
     */
    @XmlAttribute(name = "key")
    private String key;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "type")
    private String type;

    /**
     * The value is text whatever type says; no conversion happens in this class.
     */
    @XmlAttribute(name = "value")
    private String value;

    @XmlAttribute(name = "description")
    private String description;

    /**
     * The widget component id and the widget identifier are kept as strings and are not checked
     * against any widget here.
     */
    @XmlAttribute(name = "widgetComponentId")
    private String widgetComponentId;

    @XmlAttribute(name = "widgetIdentifier")
    private String widgetIdentifier;

    public JiqlWidgetAttributeXml() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWidgetComponentId() {
        return widgetComponentId;
    }

    public void setWidgetComponentId(String widgetComponentId) {
        this.widgetComponentId = widgetComponentId;
    }

    public String getWidgetIdentifier() {
        return widgetIdentifier;
    }

    public void setWidgetIdentifier(String widgetIdentifier) {
        this.widgetIdentifier = widgetIdentifier;
    }
}
