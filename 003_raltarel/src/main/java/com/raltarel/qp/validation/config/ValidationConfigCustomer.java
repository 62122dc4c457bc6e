/*
 * Binds a <customer> config element through JAXB, adding first and last name prefixes to the
 * inherited name, count and prefix attributes. It only stores them; nothing here combines them
 * into names.
 */
package com.raltarel.qp.validation.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps a <customer> element: customers to make and the prefixes of their names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "customer")
public class ValidationConfigCustomer extends ValidationConfigBase {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the attribute is absent, as is lastNamePrefix.
     */
    @XmlAttribute(name = "firstNamePrefix", required = false)
    private String firstNamePrefix;

    @XmlAttribute(name = "lastNamePrefix", required = false)
    private String lastNamePrefix;

    public String getFirstNamePrefix() {
        return firstNamePrefix;
    }

    public void setFirstNamePrefix(String firstNamePrefix) {
        this.firstNamePrefix = firstNamePrefix;
    }

    public String getLastNamePrefix() {
        return lastNamePrefix;
    }

    public void setLastNamePrefix(String lastNamePrefix) {
        this.lastNamePrefix = lastNamePrefix;
    }
}
