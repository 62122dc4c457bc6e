/*
 * JAXB root element branchInfo whose id, version and deployed date are all attributes, with no
 * child elements. Instances are built either by JAXB through the empty constructor or directly
 * with all three values.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "branchInfo")
public class BranchInfoXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private Integer id;

    @XmlAttribute(name = "version")
    private Integer version;

    /**
     * Plain text; no date format is applied here.
     */
    @XmlAttribute(name = "deployedDate")
    private String deployedDate;

    public BranchInfoXml() {
    }

    /**
     * Sets all three attributes in one call. Any of them may be null, and a null one is left out
     * of the XML.
     */
    public BranchInfoXml(Integer id, Integer version, String deployedDate) {
        this.id = id;
        this.version = version;
        this.deployedDate = deployedDate;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getDeployedDate() {
        return deployedDate;
    }

    public void setDeployedDate(String deployedDate) {
        this.deployedDate = deployedDate;
    }
}
