/*
 * Maps a <filter> element with field and value string attributes. UnitParameterXml holds a list of
 * these inside its <filters> wrapper. The class does not implement XmlUtil.Xml.
 */
package com.raltarel.qp.core.xml.template;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "filter")
public class ParameterFilterXml {

    /**
     * Both attributes are null when absent from the input.
     */
    @XmlAttribute(name = "field")
    private String field;

    @XmlAttribute(name = "value")
    private String value;

    public ParameterFilterXml() {
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
