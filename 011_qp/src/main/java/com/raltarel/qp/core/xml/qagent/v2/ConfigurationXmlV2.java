/*
 * Models the root configuration element of a versioned configuration document for JAXB binding. It
 * holds a required system configuration, optional wrapped lists of ticket templates, branches,
 * surface applications and device types, plus timestamp and widget-version blocks. Child elements
 * are written in the fixed order given by propOrder, while version and startDate are attributes of
 * the root. Most members are plain accessors. getBranchIds derives a set view of branch ids, and
 * addTicketTemplate appends while creating the list on first use.
 */
package com.raltarel.qp.core.xml.qagent.v2;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.BranchInfoXml;
import com.raltarel.qp.core.xml.qagent.ConfigurationTimestampsXml;
import com.raltarel.qp.core.xml.qagent.DeviceTypeXml;
import com.raltarel.qp.core.xml.qagent.JiqlSurfaceApplicationXml;
import com.raltarel.qp.core.xml.qagent.WidgetVersionsXml;
import com.raltarel.qp.core.xml.ticket.TicketTemplateXml;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder={"systemConfiguration","ticketTemplates","branches","surfaceApplications","deviceTypes","configurationTimestamps", "widgetVersions"})
@XmlRootElement(name = "configuration")
public class ConfigurationXmlV2 implements XmlUtil.Xml {

    private static final long serialVersionUID = 1L;
    
    // The required flag shapes a generated schema but is not checked when unmarshalling without
    // schema validation, so version may still be null.
    @XmlAttribute(name="version", required=true)
    private Integer version;
    
    // A Calendar bound as an attribute is written as an xs:dateTime lexical value.
    @XmlAttribute(name="startDate", required=false)
    private Calendar startDate;
    
    @XmlElement(name="systemConfiguration", required=true)
    private SystemConfigurationXmlV2 systemConfiguration;
    
    // Each optional list sits inside its own wrapper element. A missing wrapper leaves the field
    // null, which callers of the plain getters must allow for.
    @XmlElementWrapper(name="ticketTemplates", required=false)
    @XmlElement(name="ticketTemplate", required=false)
    private List<TicketTemplateXml> ticketTemplates;
    
    @XmlElementWrapper(name="branches", required=false)
    @XmlElement(name="branch", required=false)
    private List<BranchInfoXml> branches;
    
    @XmlElementWrapper(name="surfaceApplications", required = false)
    @XmlElement(name="surfaceApplication", required = false)
    private List<JiqlSurfaceApplicationXml> surfaceApplications;
    
    @XmlElementWrapper(name="deviceTypes", required=false)
    @XmlElement( name="deviceType", required=false)
    private List<DeviceTypeXml> deviceTypes;
    
    @XmlElement(name="configurationTimestamps", required=true)
    private ConfigurationTimestampsXml configurationTimestamps;
    
    @XmlElement(name="widgetVersions", required=false)
    private WidgetVersionsXml widgetVersions;
    
    public ConfigurationXmlV2() {
    }

    public List<BranchInfoXml> getBranches() {
        return branches;
    }

    public void setBranches(List<BranchInfoXml> branches) {
        this.branches = branches;
    }

    public List<TicketTemplateXml> getTicketTemplates() {
        return ticketTemplates;
    }

    public void setTicketTemplates(List<TicketTemplateXml> ticketTemplates) {
        this.ticketTemplates = ticketTemplates;
    }
    
    // Builds a fresh set on every call from the current branches, so later edits to the set do not
    // touch this object. Duplicate ids collapse: branches with ids 3, 5, 3 give {3, 5}. A null or
    // empty branch list yields an empty set rather than null.
    public Set<Integer> getBranchIds() {
        Set<Integer> branchIdSet = new HashSet<Integer>();
        if ( branches != null && !branches.isEmpty() ){
            for (BranchInfoXml branch : branches){
                branchIdSet.add(branch.getId());
            }
        }
        return branchIdSet;
    }
    
    // Creates the list on first use, so the first call works even when no ticketTemplates wrapper
    // was read. The appended item is stored as given, with no check for null or duplicates.
    public void addTicketTemplate(TicketTemplateXml ticketTemplate){
        if (ticketTemplates == null) {
            ticketTemplates = new ArrayList<TicketTemplateXml>();
        }
        
        ticketTemplates.add(ticketTemplate);
    }

    public List<JiqlSurfaceApplicationXml> getSurfaceApplications() {
        return surfaceApplications;
    }

    public void setSurfaceApplications(List<JiqlSurfaceApplicationXml> surfaceApplications) {
        this.surfaceApplications = surfaceApplications;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public SystemConfigurationXmlV2 getSystemConfiguration() {
        return systemConfiguration;
    }

    public void setSystemConfiguration(SystemConfigurationXmlV2 systemConfiguration) {
        this.systemConfiguration = systemConfiguration;
    }

    public List<DeviceTypeXml> getDeviceTypes() {
        return deviceTypes;
    }

    public void setDeviceTypes(List<DeviceTypeXml> deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    // Returns the timestamps block, which is null if the document had no such element.
    public ConfigurationTimestampsXml getConfigurationTimestamps() {
        return configurationTimestamps;
    }

    public void setConfigurationTimestamps(ConfigurationTimestampsXml configurationTimestamps) {
        this.configurationTimestamps = configurationTimestamps;
    }

    public WidgetVersionsXml getWidgetVersions() {
        return widgetVersions;
    }

    public void setWidgetVersions(WidgetVersionsXml widgetVersions) {
        this.widgetVersions = widgetVersions;
    }
    
}
