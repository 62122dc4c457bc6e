/*
 * Maps a module XML element with an id attribute and applications given either in an applications
 * wrapper or as one bare application element.
 */
package com.raltarel.qp.validation.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML definitions for an SE module.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "module")
public class ValidationConfigModule
{
    /**
     * Read from the id attribute, which the mapping marks as required.
     */
    @XmlAttribute(name = "id", required = true)
	private String id;
    
    @XmlElementWrapper(name = "applications", required = false)
	@XmlElement(name = "application", required = false)
	private List<ValidationConfigApplication> applications;
    
    @XmlElement(name = "application", required = false)
    private ValidationConfigApplication application;
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the wrapper list as stored, which is null when no wrapper was read. Unlike the other
     * config getters, it does not merge in the single application, so callers must also check
     * getApplication.
     */
    public List<ValidationConfigApplication> getApplications() {
        return applications;
    }

    public void setApplications(List<ValidationConfigApplication> applications) {
        this.applications = applications;
    }

    public ValidationConfigApplication getApplication() {
        return application;
    }

    public void setApplication(ValidationConfigApplication application) {
        this.application = application;
    }
    
}
