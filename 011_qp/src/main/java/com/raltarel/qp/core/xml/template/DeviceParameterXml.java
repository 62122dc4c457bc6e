package com.raltarel.qp.core.xml.template;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "parameter")
public class DeviceParameterXml implements XmlUtil.Xml {

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "type")
    private ParameterType type;

    /**
     * evaluate is a Boolean, so an absent attribute leaves null rather than false, and callers
     * must tell the two apart.
     */
    @XmlAttribute(name = "evaluate")
    private Boolean evaluate;

    @XmlValue
    private String value;

    public DeviceParameterXml() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public Boolean getEvaluate() {
        return evaluate;
    }

    public void setEvaluate(Boolean evaluate) {
        this.evaluate = evaluate;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
