/*
 * Maps the cfm root element, which holds five wrapped lists: outcomes, service groups, mark types,
 * version-2 mark types and work profiles. They are marshalled in that propOrder sequence. Each
 * list stays null until its add method first runs, which creates an ArrayList and then appends.
 * The two addMarkType overloads are chosen at compile time by the argument type, so
 * JiqlMarkTypeXml and JiqlMarkTypeXmlV2 entries land in separate lists and wrappers.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.v2.JiqlMarkTypeXmlV2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element for storing JIQL config, adhere to XML schema definition.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "outcomes", "serviceGroups", "markTypes", "markTypesV2", "workProfiles"})
@XmlRootElement(name = "cfm")
public class JiqlCfmXml implements XmlUtil.Xml {
    private static final long serialVersionUID = 1L;
    
    @XmlElementWrapper(name = "outcomes", required = false)
    @XmlElement(name = "outcome", required = true)
    private List<JiqlOutcomeXml> outcomes;

    // serviceGroups is the only wrapper here marked required; the other four are optional.
    @XmlElementWrapper(name = "serviceGroups", required = true)
    @XmlElement(name = "serviceGroup", required = true)
    private List<JiqlServiceGroupXml> serviceGroups;

    @XmlElementWrapper(name = "markTypes", required = false)
    @XmlElement(name = "markType", required = true)
    private List<JiqlMarkTypeXml> markTypes;
    
    // Kept separate from markTypes, so old and version-2 mark types can appear side by side under
    // different wrapper names.
    @XmlElementWrapper(name = "markTypesV2", required = false)
    @XmlElement(name = "markTypeV2", required = true)
    private List<JiqlMarkTypeXmlV2> markTypesV2;
    
    @XmlElementWrapper(name = "workProfiles", required = false)
    @XmlElement(name = "workProfile", required = true)
    private List<JiqlWorkProfileXml> workProfiles;

    


    // Returns null until the first addOutcome call; after that it returns the live list.
    public List<JiqlOutcomeXml> getOutcomes() {
        return outcomes;
    }

    // Creates the list lazily and appends in call order; duplicates and nulls are not filtered.
    public void addOutcome(JiqlOutcomeXml outcome) {
        if(outcomes == null) {
            outcomes = new ArrayList<JiqlOutcomeXml>();
        }
        outcomes.add(outcome);
       
    }
    
    
    public List<JiqlServiceGroupXml> getServiceGroups() {
        return serviceGroups;
    }

    public void addServiceGroup(JiqlServiceGroupXml serviceGroup) {
        if(serviceGroups == null) {
            serviceGroups = new ArrayList<JiqlServiceGroupXml>();
        }
        serviceGroups.add(serviceGroup);
       
    }

    public List<JiqlMarkTypeXml> getMarkTypes() {
        return markTypes;
    }

    // This overload is picked for a JiqlMarkTypeXml argument and fills markTypes.
    public void addMarkType(JiqlMarkTypeXml markType) {
        if(markTypes == null) {
            markTypes = new ArrayList<JiqlMarkTypeXml>();
        }
        markTypes.add(markType);
       
    }
    
    public List<JiqlMarkTypeXmlV2> getMarkTypesV2() {
        return markTypesV2;
    }
    
    // This overload is picked for a JiqlMarkTypeXmlV2 argument and fills markTypesV2, leaving
    // markTypes unchanged.
    public void addMarkType(JiqlMarkTypeXmlV2 markType) {
        if(markTypesV2 == null) {
            markTypesV2 = new ArrayList<JiqlMarkTypeXmlV2>();
        }
        markTypesV2.add(markType);
       
    }


    public List<JiqlWorkProfileXml> getWorkProfiles() {
        return workProfiles;
    }

    // Follows the same lazy-create-then-append pattern, so getWorkProfiles returns null until the
    // first call here.
    public void addWorkProfile(JiqlWorkProfileXml workProfile) {
        if(workProfiles == null) {
            workProfiles = new ArrayList<JiqlWorkProfileXml>();
        }
        workProfiles.add(workProfile);
       
    }

}
