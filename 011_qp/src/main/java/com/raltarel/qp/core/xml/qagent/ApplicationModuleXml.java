/*
 * Maps one applicationModule XML element to and from a bean through JAXB field access, so each of
 * the seven fields is read and written as an attribute of that element. The copying constructor
 * fills the fields from a domain ApplicationModule, and the no-arg constructor lets JAXB create an
 * empty instance before it sets the attributes. The permissions accessors always throw, so this
 * XML form never carries module permissions.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.xml.XmlUtil;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple bean for applicationModule from Jiql configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "applicationModule")
public class ApplicationModuleXml implements XmlUtil.Xml {
    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "enabled")
    private Boolean enabled;

    @XmlAttribute(name = "url")
    private String url;

    @XmlAttribute(name = "viewIndex")
    private Integer viewIndex;

    @XmlAttribute(name = "iconUrl")
    private String iconUrl;

    @XmlAttribute(name = "distributed")
    private Boolean distributed;

    @XmlAttribute(name = "applicationId")
    private String applicationId;

    /**
     * JAXB needs this no-arg constructor when unmarshalling; every field stays null until its
     * attribute is found.
     */
    public ApplicationModuleXml() {
    }

    /**
     * Copies the values once from the given module, which must be non-null; a null argument throws
     * NullPointerException on the first getter call.
     */
    public ApplicationModuleXml(ApplicationModule applicationModule) {
        this.id = applicationModule.getId();
        this.enabled = applicationModule.isEnabled();
        this.url = applicationModule.getUrl();
        this.viewIndex = applicationModule.getViewIndex();
        this.iconUrl = applicationModule.getIconUrl();
        this.distributed = applicationModule.isDistributed();
        this.applicationId = applicationModule.getApplicationId();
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

    public Boolean getDistributed() {
        return distributed;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * There is no permissions field, and JAXB binds fields here, not properties, so marshalling
     * never calls this; any direct caller gets UnsupportedOperationException.
     */
    public Set<PermissionXml> getPermissions() {
        throw new UnsupportedOperationException("This ApplicationModule is stored in XML and cannot be linked to Permissions");
    }

    /**
     * Always throws, even for a null or empty set, so permissions cannot be attached to a module
     * read from XML.
     */
    public void setPermissions(final Set<PermissionXml> permissions) {
        throw new UnsupportedOperationException("This ApplicationModule is stored in XML and cannot be linked to Permissions");
    }

}
