/*
 * JAXB element parameter holding a name, a type and a value, all as string attributes. The value
 * is therefore carried as text whatever the type says.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "parameter")
public class JiqlRuleConditionParameterXml implements XmlUtil.Xml {

    @XmlAttribute(name = "name")
    private String name;

    /**
     * The type is free text here, unlike JiqlUnitParameterXml, whose type is a ParameterType.
     */
    @XmlAttribute(name = "type")
    private String type;

    /**
     * The value stays a string, and this class performs no conversion based on the type.
     */
    @XmlAttribute(name = "value")
    private String value;

    public JiqlRuleConditionParameterXml() {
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
}
