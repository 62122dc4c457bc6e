/*
 * Maps an <option> element with label and value string attributes onto a field-bound JAXB bean.
 * The class does not implement XmlUtil.Xml.
 */
package com.raltarel.qp.core.xml.template;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "option")
public class ParameterOptionXml {

    /**
     * label and value are independent strings, and each is null when its attribute is missing.
     */
    @XmlAttribute(name = "label")
    private String label;

    @XmlAttribute(name = "value")
    private String value;

    public ParameterOptionXml() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
