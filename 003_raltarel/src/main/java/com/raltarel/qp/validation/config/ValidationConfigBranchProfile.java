/*
 * Maps a branchProfile XML element to an object holding its queue agents, service groups and one
 * equipment profile. Agents and service groups may appear either inside a wrapper element or as
 * one bare element. The list getters merge the two forms through
 * ValidationConfigHelper.makeListConditional, so callers read a single list.
 */
package com.raltarel.qp.validation.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML definitions for branch profiles.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "branchProfile")
public class ValidationConfigBranchProfile extends ValidationConfigBase
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Filled from the qagent children of a qagents wrapper. A non-empty list here makes getQagents
     * ignore the lone qagent field.
     */
    @XmlElementWrapper(name = "qagents")
    @XmlElement(name = "qagent", required = false)
    private List<ValidationConfigQAgent> qagents;

    @XmlElement(name = "qagent", required = false)
    private ValidationConfigQAgent qagent;
    
    @XmlElementWrapper(name = "serviceGroups")
    @XmlElement(name = "serviceGroup", required = false)
    private List<ValidationConfigServiceGroup> serviceGroups;
    
    @XmlElement(name = "serviceGroup", required = false)
    private ValidationConfigServiceGroup serviceGroup;
    
    @XmlElement(name = "equipmentProfile", required = false)
    private ValidationConfigEquipmentProfile equipmentProfile;

    public List<ValidationConfigServiceGroup> getServiceGroups() {
        return ValidationConfigHelper.makeListConditional(this.serviceGroups, serviceGroup);
    }

    public void setServiceGroups(List<ValidationConfigServiceGroup> serviceGroups) {
        this.serviceGroups = serviceGroups;
    }

    public ValidationConfigServiceGroup getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(ValidationConfigServiceGroup serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    public ValidationConfigEquipmentProfile getEquipmentProfile() {
        return equipmentProfile;
    }

    public void setEquipmentProfile(ValidationConfigEquipmentProfile equipmentProfile) {
        this.equipmentProfile = equipmentProfile;
    }

    /**
     * Returns the stored list itself when it has entries, so changes to it are kept. Otherwise it
     * returns a new list holding qagent if set. For example, one bare qagent and no wrapper gives
     * a one-element list, and neither gives an empty list whose changes are not kept.
     */
    public List<ValidationConfigQAgent> getQagents() {
        return ValidationConfigHelper.makeListConditional(this.qagents, qagent);
    }

    public void setQagents(List<ValidationConfigQAgent> qagents) {
        this.qagents = qagents;
    }

    public ValidationConfigQAgent getQagent() {
        return qagent;
    }

    public void setQagent(ValidationConfigQAgent qagent) {
        this.qagent = qagent;
    }
}
