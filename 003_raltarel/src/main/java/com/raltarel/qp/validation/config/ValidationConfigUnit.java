/*
 * Binds a <unit> config element through JAXB, adding type and template attributes to the inherited
 * name, count and prefix. Both are optional, and nothing here requires exactly one of them, so
 * either may be null.
 */
package com.raltarel.qp.validation.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps a <unit> element: units of a type, or of a template, to put in an equipment profile.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "unit")
public class ValidationConfigUnit extends ValidationConfigBase {

    private static final long serialVersionUID = 1L;

    /**
     * Held as text and not resolved to a unit type here.
     */
    @XmlAttribute(name = "type", required = false)
    private String type;

    @XmlAttribute(name = "template", required = false)
    private String template;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
