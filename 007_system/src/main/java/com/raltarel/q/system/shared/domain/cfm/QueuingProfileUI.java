/*
 * Holds a branch profile's queuing setup in a form GWT RPC can transfer: service groups, work
 * profiles, sets of used service ids, queue names and work profile names, a flat queue list, and
 * three rule template maps keyed by Integer. Every getter returns the held collection itself, not
 * a copy, so callers change the profile by editing those collections in place.
 */
package com.raltarel.q.system.shared.domain.cfm;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.q.system.shared.domain.cfm.rules.ConditionTemplateUI;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleActionUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueuingProfileUI implements IsSerializable {

    /**
     * Left null until setBranchProfileId is called; nothing in this class assigns it.
     */
    private Integer branchProfileId;

    /**
     * Each collection field starts empty rather than null, so callers can add to it without a null
     * check unless a setter has stored null.
     */
    private List<ServiceGroupUI> serviceGroups = new ArrayList<>();
    private List<WorkProfileUI> workProfiles = new ArrayList<>();

    /**
     * Nothing here keeps these sets in step with serviceGroups or workProfiles, so whoever fills
     * the lists must fill the matching sets as well.
     */
    private Set<Integer> allUsedServices = new HashSet<>();
    private Set<String> usedQueueNames = new HashSet<>();
    private Set<String> usedWorkProfileNames = new HashSet<>();

    /**
     * This field, the three maps below and the two name sets above have no setters, so their
     * instances are never swapped out; only their contents change.
     */
    private List<QueueUI> allQueues = new ArrayList<>();
    private Map<Integer, ConditionTemplateUI> segmentationRuleCondtionTemplates = new HashMap<>();
    private Map<Integer, ConditionTemplateUI> callingRuleCondtionTemplates = new HashMap<>();
    private Map<Integer, RuleActionUI> callingRuleActionTemplates = new HashMap<>();

    public Integer getBranchProfileId() {
        return branchProfileId;
    }

    public void setBranchProfileId(Integer branchProfileId) {
        this.branchProfileId = branchProfileId;
    }

    public List<ServiceGroupUI> getServiceGroups() {
        return serviceGroups;
    }

    /**
     * Replaces the list reference outright; a null argument is stored as is, and later
     * getServiceGroups calls then return null.
     */
    public void setServiceGroups(List<ServiceGroupUI> serviceGroups) {
        this.serviceGroups = serviceGroups;
    }

    public List<WorkProfileUI> getWorkProfiles() {
        return workProfiles;
    }

    public void setWorkProfiles(List<WorkProfileUI> workProfiles) {
        this.workProfiles = workProfiles;
    }

    public Set<Integer> getAllUsedServices() {
        return allUsedServices;
    }

    public void setAllUsedServices(Set<Integer> allUsedServices) {
        this.allUsedServices = allUsedServices;
    }

    public Set<String> getUsedQueueNames() {
        return usedQueueNames;
    }

    public Set<String> getUsedWorkProfileNames() {
        return usedWorkProfileNames;
    }

    public List<QueueUI> getAllQueues() {
        return allQueues;
    }

    public Map<Integer, ConditionTemplateUI> getSegmentationRuleCondtionTemplates() {
        return segmentationRuleCondtionTemplates;
    }

    public Map<Integer, ConditionTemplateUI> getCallingRuleCondtionTemplates() {
        return callingRuleCondtionTemplates;
    }

    public Map<Integer, RuleActionUI> getCallingRuleActionTemplates() {
        return callingRuleActionTemplates;
    }

}
