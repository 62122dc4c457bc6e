/*
 * Maps the configuration root element. It has a required version attribute and an optional
 * startDate attribute, followed by systemConfiguration, queueAgentSettings, ticket templates,
 * branches, surface applications and device types, in the propOrder sequence. Most members are
 * plain accessors that store and return references. getBranchIds derives a set of branch ids from
 * the branch list. addTicketTemplate creates the template list on first use, so it can be used
 * with or without the setter.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.QueueAgentSettingsXml;
import com.raltarel.qp.core.xml.XmlUtil;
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

/**
 * The root element for storing JIQL config, adhere to XML schema definition.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "systemConfiguration", "queueAgentSettings", "ticketTemplates", "branches", "surfaceApplications","deviceTypes"})
@XmlRootElement(name = "configuration")
public class JiqlConfigurationXml implements XmlUtil.Xml {
    private static final long serialVersionUID = 1L;
    
    @XmlAttribute(name = "version", required = true)
    private Integer version;

    // JAXB writes a Calendar as an xs:dateTime attribute value; when this field is null, the
    // attribute is left out.
    @XmlAttribute(name = "startDate", required = false)
    private Calendar startDate;
    
    // The only single child element marked required; queueAgentSettings below is optional.
    @XmlElement(name = "systemConfiguration", required = true)
    private SystemConfigurationXml systemConfiguration;

    @XmlElement(name = "queueAgentSettings", required = false)
    private QueueAgentSettingsXml queueAgentSettings;

    // Ticket templates, branches, surface applications and device types are each optional wrapped
    // lists, and each one is omitted from the output when null.
    @XmlElementWrapper(name = "ticketTemplates", required = false)
    @XmlElement(name = "ticketTemplate", required = false)
    private List<TicketTemplateXml> ticketTemplates;
    
    @XmlElementWrapper(name = "branches", required = false)
    @XmlElement(name = "branch", required = false)
    private List<BranchInfoXml> branches;

    @XmlElementWrapper(name = "surfaceApplications", required = false)
    @XmlElement(name = "surfaceApplication", required = false)
    private List<JiqlSurfaceApplicationXml> surfaceApplications;
    
    @XmlElementWrapper(name = "deviceTypes", required = false)
    @XmlElement(name = "deviceType", required = false)
    private List<DeviceTypeXml> deviceTypes;

    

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

    /**
     * Creating a set of branchIds based on the branch elements if it exists.
     * @return A set of branchIds, could be empty if no branches exist
     */
    public Set<Integer> getBranchIds() {
        // Returns a new set on each call, so the caller can change it freely. A null or empty
        // branch list gives an empty set rather than null.
        final Set<Integer> branchIdSet = new HashSet<Integer>();
        if (branches != null && !branches.isEmpty()) {
            for (final BranchInfoXml branch : branches) {
                // Repeated ids collapse. For example, branches with ids 3, 5 and 3 give the set
                // {3, 5}.
                branchIdSet.add(branch.getId());
            }
        }
        return branchIdSet;

    }

    // Creates the list on the first call if neither the setter nor unmarshalling has supplied one,
    // then appends to it; with an existing list, this adds to the caller's list.
    public void addTicketTemplate(TicketTemplateXml ticketTemplate){
    	if(ticketTemplates == null){
    		ticketTemplates = new  ArrayList<TicketTemplateXml>();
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

    public QueueAgentSettingsXml getQueueAgentSettings() {
        return queueAgentSettings;
    }

    public void setQueueAgentSettings(QueueAgentSettingsXml queueAgentSettings) {
        this.queueAgentSettings = queueAgentSettings;
    }


    public SystemConfigurationXml getSystemConfiguration() {
        return systemConfiguration;
    }

    public void setSystemConfiguration(SystemConfigurationXml systemConfiguration) {
        this.systemConfiguration = systemConfiguration;
    }

    // Returns the live list or null; each entry is a DeviceTypeXml, which also implements
    // DeviceType.
    public List<DeviceTypeXml> getDeviceTypes() {
        return deviceTypes;
    }

    public void setDeviceTypes(List<DeviceTypeXml> deviceTypes) {
        this.deviceTypes = deviceTypes;
    }
    
    
    
}
