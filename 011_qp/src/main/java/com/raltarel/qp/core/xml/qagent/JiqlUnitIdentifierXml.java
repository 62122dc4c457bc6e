/*
 * Pairs a unit name with its logic id as the two attributes of an empty unitIdentifier element;
 * JiqlUnitXml holds these in its unitIdentifiers list.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "unitIdentifier")
public class JiqlUnitIdentifierXml implements XmlUtil.Xml {

    // Static, so JAXB ignores it; it matters only to Java serialization.
    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name", required = true)
    private String name;

    // Boxed, so an unset logicId stays null and the attribute is omitted when written.
    @XmlAttribute(name = "logicId", required = true)
    private Integer logicId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLogicId() {
        return logicId;
    }

    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

}
