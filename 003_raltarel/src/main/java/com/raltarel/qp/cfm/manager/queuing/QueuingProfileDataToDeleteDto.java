/*
 * Carries three sets of integer ids (service groups, work profiles and segmentation rules) that
 * are collected for deletion. Each set starts as an empty HashSet, so a caller can add ids through
 * the getter without ever calling a setter.
 */
package com.raltarel.qp.cfm.manager.queuing;

import java.util.HashSet;
import java.util.Set;

public class QueuingProfileDataToDeleteDto {

    /**
     * The setters store the reference they are given rather than a copy, so later changes to the
     * passed set show through here, and setting null makes the getter return null.
     */
    private Set<Integer> serviceGroupsToDelete = new HashSet<Integer>();
    private Set<Integer> workProfilesToDelete = new HashSet<Integer>();
    private Set<Integer> segmentationRulesToDelete = new HashSet<Integer>();

    public Set<Integer> getServiceGroupsToDelete() {
        return serviceGroupsToDelete;
    }

    public void setServiceGroupsToDelete(Set<Integer> serviceGroupsToDelete) {
        this.serviceGroupsToDelete = serviceGroupsToDelete;
    }

    public Set<Integer> getWorkProfilesToDelete() {
        return workProfilesToDelete;
    }

    public void setWorkProfilesToDelete(Set<Integer> workProfilesToDelete) {
        this.workProfilesToDelete = workProfilesToDelete;
    }

    public Set<Integer> getSegmentationRulesToDelete() {
        return segmentationRulesToDelete;
    }

    public void setSegmentationRulesToDelete(Set<Integer> segmentationRulesToDelete) {
        this.segmentationRulesToDelete = segmentationRulesToDelete;
    }

}
