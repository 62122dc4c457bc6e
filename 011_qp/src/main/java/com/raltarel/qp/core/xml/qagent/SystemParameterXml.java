package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "parameter")
public class SystemParameterXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "value")
    private String value;

    /**
     * JAXB creates instances through this no-argument constructor when reading, so it must stay
     * even though the two-argument form exists for code.
     */
    public SystemParameterXml() {
    }

    public SystemParameterXml(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
