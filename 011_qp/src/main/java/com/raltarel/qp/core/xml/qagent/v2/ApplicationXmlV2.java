/*
 * Carries one application entry of a configuration document as JAXB-mapped XML. Scalar settings
 * are XML attributes of an application element, and its modules sit as applicationModule children
 * under an optional applicationModules wrapper. The object is created empty by JAXB when reading
 * and filled field by field, or built in one step through the full constructor when writing.
 * SystemConfigurationXmlV2 holds a list of these objects.
 */
package com.raltarel.qp.core.xml.qagent.v2;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.ApplicationModuleXml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB reads and writes the private fields directly. The accessor names, such as
 * isBranchApplication for branchApp, therefore have no effect on the XML names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "application")
public class ApplicationXmlV2 implements XmlUtil.Xml {
    /**
     * All attributes use wrapper types, so an attribute missing from the input stays null rather
     * than taking a primitive default.
     */
    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "enabled")
    private Boolean enabled;
    @XmlAttribute(name = "distributed")
    private Boolean distributed;
    @XmlAttribute(name = "branchApp")
    private Boolean branchApp;
    @XmlAttribute(name = "url")
    private String url;
    @XmlAttribute(name = "viewIndex")
    private Integer viewIndex;
    @XmlAttribute(name = "iconUrl")
    private String iconUrl;
    @XmlAttribute(name = "version")
    private Integer version;

    /**
     * The list is nested inside an applicationModules element. If that wrapper is absent when
     * reading, the field stays null rather than becoming an empty list.
     */
    @XmlElementWrapper(name = "applicationModules", required = false)
    @XmlElement(name = "applicationModule", required = true)
    private List<ApplicationModuleXml> applicationModules;

    public ApplicationXmlV2() {
    }

    /**
     * Parameter order differs from field order: version comes second, right after id. Callers must
     * pass values in this order, because several neighbouring parameters share a type and a swap
     * would still compile.
     */
    public ApplicationXmlV2(String id, Integer version, Boolean enabled, Boolean distributed, Boolean branchApp, String url, Integer viewIndex, String iconUrl, List<ApplicationModuleXml> applicationModules) {
        this.id = id;
        this.version = version;
        this.enabled = enabled;
        this.distributed = distributed;
        this.branchApp = branchApp;
        this.url = url;
        this.viewIndex = viewIndex;
        this.iconUrl = iconUrl;
        this.applicationModules = applicationModules;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the boxed value as stored, which may be null when the attribute was not present.
     */
    public Boolean isDistributed() {
        return this.distributed;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed;
    }

    /**
     * Reads the branchApp field that is written as the branchApp attribute.
     */
    public Boolean isBranchApplication() {
        return this.branchApp;
    }

    public void setBranchApplication(Boolean branchApp) {
        this.branchApp = branchApp;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getViewIndex() {
        return this.viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Integer getVersion() {
        return this.version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Returns the live list, so changes to it alter what is marshalled.
     */
    public List<ApplicationModuleXml> getApplicationModules() {
        return this.applicationModules;
    }

    public void setApplicationModules(List<ApplicationModuleXml> applicationModules) {
        this.applicationModules = applicationModules;
    }
}
