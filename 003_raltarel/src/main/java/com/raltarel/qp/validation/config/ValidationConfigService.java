/*
 * Maps a service XML element with bookable and mobile flags, internal and external descriptions,
 * and delivered services. The delivered services may be listed in a deliveredServices wrapper or
 * given as one bare deliveredService element, and getDeliveredServices combines the two forms into
 * one list.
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
 * XML definitions for services.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "service")
public class ValidationConfigService extends ValidationConfigBase
{
    private static final long serialVersionUID = 1L;
    
    /**
     * A primitive with an initializer, so an absent attribute leaves it false rather than null.
     */
    @XmlAttribute(name = "bookable", required = false)
    private boolean bookable = false;
    
    /**
     * Same rule as bookable: false unless the XML sets it.
     */
    @XmlAttribute(name = "mobile", required = false)
    private boolean mobile = false;
    
    @XmlElementWrapper(name = "deliveredServices")
    @XmlElement(name = "deliveredService", required = false)
    private List<ValidationConfigDeliveredService> deliveredServices;
    
    /**
     * Read only through getDeliveredServices when the wrapper list is null or empty. If both forms
     * are present, this single element is dropped from the merged list.
     */
    @XmlElement(name = "deliveredService", required = false)
    private ValidationConfigDeliveredService deliveredService;
    
    // Internal and external description of the service
    @XmlAttribute(name = "internalDescription", required = false)
    private String internalDescription = null;

    @XmlAttribute(name = "externalDescription", required = false)
    private String externalDescription = null;


    public boolean isBookable() {
        return bookable;
    }

    public void setBookable(boolean bookable) {
        this.bookable = bookable;
    }

    public boolean isMobile() {
        return mobile;
    }
    
    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    /**
     * For example, one bare deliveredService and no wrapper gives a new one-element list. A
     * wrapper with two entries returns that stored list, and changes to it are kept.
     */
    public List<ValidationConfigDeliveredService> getDeliveredServices() {
        return ValidationConfigHelper.makeListConditional(this.deliveredServices, deliveredService);
    }

    public void setDeliveredServices(List<ValidationConfigDeliveredService> deliveredServices) {
        this.deliveredServices = deliveredServices;
    }

    public ValidationConfigDeliveredService getDeliveredService() {
        return deliveredService;
    }

    public void setDeliveredService(ValidationConfigDeliveredService deliveredService) {
        this.deliveredService = deliveredService;
    }

    public String getInternalDescription() {
        return internalDescription;
    }

    public void setInternalDescription(String internalDescription) {
        this.internalDescription = internalDescription;
    }

    public String getExternalDescription() {
        return externalDescription;
    }

    public void setExternalDescription(String externalDescription) {
        this.externalDescription = externalDescription;
    }
}
