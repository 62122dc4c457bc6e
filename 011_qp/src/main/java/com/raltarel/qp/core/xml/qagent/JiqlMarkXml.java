/*
 * JAXB element mark with an origin id, a name and a numeric code, all as attributes.
 * JiqlMarkTypeXml lists these inside its marks wrapper.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "mark")
public class JiqlMarkXml implements XmlUtil.Xml {

    /**
     * Integer wrappers: an unset id or code is null, and its attribute is then not written.
     */
    @XmlAttribute(name = "origId")
    private Integer origId;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "code")
    private Integer code;

    public JiqlMarkXml() {
    }

    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }
}
