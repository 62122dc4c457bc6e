/*
 * Groups system-wide settings for XML exchange under a systemConfiguration root. Languages,
 * applications, general parameters and users each appear as a list inside its own optional wrapper
 * element.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the output order as languages, applications, generalParameters, users, which
 * differs from the field order below. JAXB rejects a bound element field that propOrder does not
 * name, so any new list field must be added here too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "languages", "applications", "generalParameters", "users" })
@XmlRootElement(name = "systemConfiguration")
public class SystemConfigurationXml implements XmlUtil.Xml {

    @XmlElementWrapper(name = "languages", required = false)
    @XmlElement(name = "language", required = true)
    private List<LanguageXml> languages;

    // A null list omits the users wrapper; the required flag on each entry applies only inside
    // that wrapper.
    @XmlElementWrapper(name = "users", required = false)
    @XmlElement(name = "user", required = true)
    private List<UserXml> users;

    @XmlElementWrapper(name = "applications", required = false)
    @XmlElement(name = "application", required = true)
    private List<ApplicationXml> applications;

    @XmlElementWrapper(name = "generalParameters", required = false)
    @XmlElement(name = "generalParameter", required = true)
    private List<SystemParameterXml> generalParameters;

    public List<UserXml> getUsers() {
        return users;
    }

    public void setUsers(List<UserXml> users) {
        this.users = users;
    }

    public List<SystemParameterXml> getGeneralParameters() {
        return generalParameters;
    }

    public void setGeneralParameters(List<SystemParameterXml> generalParameters) {
        this.generalParameters = generalParameters;
    }

    public List<ApplicationXml> getApplications() {
        return applications;
    }

    public void setApplications(List<ApplicationXml> applications) {
        this.applications = applications;
    }

}
