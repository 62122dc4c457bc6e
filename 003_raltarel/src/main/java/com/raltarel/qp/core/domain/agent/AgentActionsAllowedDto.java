/*
 * Collects agent ids grouped by the action each may currently take, as filled by
 * AgentActionRules.populateWithAllowedActions, together with a total count and a set of profiles
 * as id and name pairs. Each set starts empty, and the getters return the live set, so callers add
 * ids directly instead of using setters. One id may appear in several sets. Adding the same id
 * twice for one action keeps a single entry.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.api.domain.IdAndNameDTO;

import java.util.HashSet;
import java.util.Set;

/**
 * This is helper DTO bean which keeps all possible agent actions.
 */
public class AgentActionsAllowedDto {

    /**
     * This count is not derived from the sets; it stays 0 unless setTotalCount is called.
     */
    private int totalCount;
    /**
     * Each set holds agent ids. HashSet keeps no order, so consumers get ids in no particular
     * sequence.
     */
    private Set<String> allowedToStart = new HashSet<>();
    private Set<String> allowedToStop = new HashSet<>();
    private Set<String> allowedToResetDatabase = new HashSet<>();
    private Set<String> allowedToResetCfmLogic = new HashSet<>();
    private Set<String> allowedToResetCfmMedia = new HashSet<>();
    private Set<String> allowedToPrepareProfile = new HashSet<>();
    private Set<String> allowedToSynchronizeProfile = new HashSet<>();
    private Set<String> allowedToDeployProfile = new HashSet<>();
    /**
     * Duplicate detection for profiles rests on the equals and hashCode of IdAndNameDTO.
     */
    private Set<IdAndNameDTO> availableProfiles = new HashSet<>();

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns the field itself, and AgentActionRules adds ids through this getter.
     */
    public Set<String> getAllowedToStart() {
        return allowedToStart;
    }

    /**
     * Replacing a set swaps the reference, so ids added through the old set are not carried over.
     */
    public void setAllowedToStart(Set<String> allowedToStart) {
        this.allowedToStart = allowedToStart;
    }

    public Set<String> getAllowedToStop() {
        return allowedToStop;
    }

    public void setAllowedToStop(Set<String> allowedToStop) {
        this.allowedToStop = allowedToStop;
    }

    public Set<String> getAllowedToResetDatabase() {
        return allowedToResetDatabase;
    }

    public void setAllowedToResetDatabase(Set<String> allowedToResetDatabase) {
        this.allowedToResetDatabase = allowedToResetDatabase;
    }

    public Set<String> getAllowedToResetCfmLogic() {
        return allowedToResetCfmLogic;
    }

    public void setAllowedToResetCfmLogic(Set<String> allowedToResetCfmLogic) {
        this.allowedToResetCfmLogic = allowedToResetCfmLogic;
    }

    public Set<String> getAllowedToResetCfmMedia() {
        return allowedToResetCfmMedia;
    }

    public void setAllowedToResetCfmMedia(Set<String> allowedToResetCfmMedia) {
        this.allowedToResetCfmMedia = allowedToResetCfmMedia;
    }

    public Set<String> getAllowedToPrepareProfile() {
        return allowedToPrepareProfile;
    }

    public void setAllowedToPrepareProfile(Set<String> allowedToPrepareProfile) {
        this.allowedToPrepareProfile = allowedToPrepareProfile;
    }

    public Set<String> getAllowedToSynchronizeProfile() {
        return allowedToSynchronizeProfile;
    }

    public void setAllowedToSynchronizeProfile(Set<String> allowedToSynchronizeProfile) {
        this.allowedToSynchronizeProfile = allowedToSynchronizeProfile;
    }

    public Set<String> getAllowedToDeployProfile() {
        return allowedToDeployProfile;
    }

    public void setAllowedToDeployProfile(Set<String> allowedToDeployProfile) {
        this.allowedToDeployProfile = allowedToDeployProfile;
    }

    public Set<IdAndNameDTO> getAvailableProfiles() {
        return availableProfiles;
    }

    public void setAvailableProfiles(Set<IdAndNameDTO> availableProfiles) {
        this.availableProfiles = availableProfiles;
    }

}
