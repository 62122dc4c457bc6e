/*
 * Maps one application XML element through JAXB field access: eight scalar fields become
 * attributes, and two lists become optional wrapped child elements holding modules and parameters.
 * The full constructor assigns each argument directly, so the lists passed in are shared with the
 * caller, not copied. Because JAXB binds fields here, the accessor names, such as
 * isBranchApplication for branchApp, do not affect the XML names.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple bean for Application from Jiql configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "application")
public class ApplicationXml implements XmlUtil.Xml {
    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "enabled")
    private Boolean enabled;

    @XmlAttribute(name = "distributed")
    private Boolean distributed;

    /**
     * The XML attribute is named branchApp, but the accessor pair is isBranchApplication and
     * setBranchApplication.
     */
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
     * Each applicationModule child inside the optional applicationModules wrapper becomes one
     * ApplicationModuleXml; a null list is omitted from the output when marshalled.
     */
    @XmlElementWrapper(name = "applicationModules", required = false)
    @XmlElement(name = "applicationModule", required = true)
    private List<ApplicationModuleXml> applicationModules;

    /**
     * Works the same way as the module list, with applicationParameter children mapped to
     * SystemParameterXml.
     */
    @XmlElementWrapper(name = "applicationParameters", required = false)
    @XmlElement(name = "applicationParameter", required = true)
    private List<SystemParameterXml> applicationParameters;

    public ApplicationXml() {
    }

    /**
     * The parameter order differs from the field order, with version second; null is accepted for
     * any argument and is stored as given.
     */
    public ApplicationXml(final String id,
                          final Integer version,
                          final Boolean enabled,
                          final Boolean distributed,
                          final Boolean branchApp,
                          final String url,
                          final Integer viewIndex,
                          final String iconUrl,
                          final List<ApplicationModuleXml> applicationModules,
                          final List<SystemParameterXml> applicationParameters) {
        this.id = id;
        this.version = version;
        this.enabled = enabled;
        this.distributed = distributed;
        this.branchApp = branchApp;
        this.url = url;
        this.viewIndex = viewIndex;
        this.iconUrl = iconUrl;
        // The list references are kept as they are, so later changes to the caller's lists show up
        // when this bean is marshalled.
        this.applicationModules = applicationModules;
        this.applicationParameters = applicationParameters;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the Boolean wrapper, which is null when the attribute was absent; using it directly
     * in a boolean condition would then throw NullPointerException on unboxing.
     */
    public Boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed;
    }

    /**
     * Same null caveat as isDistributed: a missing branchApp attribute yields null, not false.
     */
    public Boolean isBranchApplication() {
        return branchApp;
    }

    public void setBranchApplication(Boolean branchApp) {
        this.branchApp = branchApp;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Returns the live list or null, so adding to the result changes what gets marshalled.
     */
    public List<ApplicationModuleXml> getApplicationModules() {
        return applicationModules;
    }

    public void setApplicationModules(List<ApplicationModuleXml> applicationModules) {
        this.applicationModules = applicationModules;
    }

    public List<SystemParameterXml> getApplicationParameters() {
        return applicationParameters;
    }

    public void setApplicationParameters(List<SystemParameterXml> applicationParameters) {
        this.applicationParameters = applicationParameters;
    }

}
