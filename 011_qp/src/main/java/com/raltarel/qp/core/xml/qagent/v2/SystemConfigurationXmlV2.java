/*
 * Groups languages, applications and system parameters of the system configuration for JAXB, each
 * as an optional wrapped list whose order is fixed by propOrder.
 */
package com.raltarel.qp.core.xml.qagent.v2;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.LanguageXml;
import com.raltarel.qp.core.xml.qagent.SystemParameterXml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "languages", "applications", "systemParameters" })
@XmlRootElement(name = "systemConfiguration")
public class SystemConfigurationXmlV2 implements XmlUtil.Xml {

    private static final long serialVersionUID = 1L;

    // No getter or setter exists here for languages, so only JAXB field access fills or reads this
    // list.
    @XmlElementWrapper(name="languages", required = false)
    @XmlElement( name = "language", required = true )
    private List<LanguageXml> languages;

    // Entries are ApplicationXmlV2 objects, so each one is written as an application element
    // carrying its attributes.
    @XmlElementWrapper(name="applications", required = false)
    @XmlElement( name= "application", required = true)
    private List<ApplicationXmlV2> applications;

    @XmlElementWrapper(name="systemParameters", required = false)
    @XmlElement(name="systemParameter", required = true)
    private List<SystemParameterXml> systemParameters;

    public SystemConfigurationXmlV2(){
    }

    // Returns the live list, or null if the systemParameters wrapper was absent when reading.
    public List<SystemParameterXml> getSystemParameters() {
        return systemParameters;
    }

    public void setSystemParameters(List<SystemParameterXml> systemParameters) {
        this.systemParameters = systemParameters;
    }

    public List<ApplicationXmlV2> getApplications() {
        return applications;
    }

    public void setApplications(List<ApplicationXmlV2> applications) {
        this.applications = applications;
    }

}
