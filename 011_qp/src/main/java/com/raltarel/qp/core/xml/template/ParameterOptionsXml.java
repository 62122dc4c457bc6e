/*
 * JAXB mapping for an "options" element that has "label" and "type" attributes and repeated
 * "option" children. No wrapper is declared, so each "option" sits directly under "options".
 */
package com.raltarel.qp.core.xml.template;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "options")
public class ParameterOptionsXml {

    @XmlAttribute(name = "label")
    private String label;
    /**
     * JAXB matches the attribute text to a ParameterType constant by its exact name, so
     * type="Integer" maps to ParameterType.Integer.
     */
    @XmlAttribute(name = "type")
    private ParameterType valueType;
    /**
     * Each "option" child becomes one ParameterOptionXml, kept in document order.
     */
    @XmlElement(name = "option")
    private List<ParameterOptionXml> parameterOptions;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ParameterType getValueType() {
        return valueType;
    }

    public void setValueType(ParameterType valueType) {
        this.valueType = valueType;
    }

    public List<ParameterOptionXml> getParameterOptions() {
        return parameterOptions;
    }

    public void setParameterOptions(List<ParameterOptionXml> parameterOptions) {
        this.parameterOptions = parameterOptions;
    }
}
