/*
 * Gathers, for each agent action (start, stop, the three resets, and preparing, synchronizing or
 * deploying a profile), a set of strings the action is allowed for, together with a total count
 * and the profiles on offer. All sets start empty in the constructor and are exposed as live
 * references through plain getters and setters. Nothing ties totalCount to the sets' sizes; it is
 * only whatever setTotalCount last stored.
 */
package com.raltarel.q.administration.shared.domain.agent;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.HashSet;
import java.util.Set;

public class AgentActionsAllowedUI implements IsSerializable {

    private int totalCount;

    /**
     * Each action set is a HashSet, so a string added twice appears once.
     */
    private Set<String> allowedToStart;

    private Set<String> allowedToStop;

    private Set<String> allowedToResetDatabase;

    private Set<String> allowedToResetCfmLogic;

    private Set<String> allowedToResetCfmMedia;

    private Set<String> allowedToPrepareProfile;

    private Set<String> allowedToSynchronizeProfile;

    private Set<String> allowedToDeployProfile;

    /**
     * Duplicate detection here depends on IdAndNameUI's own equals and hashCode.
     */
    private Set<IdAndNameUI> availableProfiles;

    /**
     * Creating every set up front lets callers add to any getter's result without a null check;
     * only a setter given null undoes that.
     */
    public AgentActionsAllowedUI() {
        super();
        allowedToStart = new HashSet<>();
        allowedToStop = new HashSet<>();
        allowedToResetDatabase = new HashSet<>();
        allowedToResetCfmLogic = new HashSet<>();
        allowedToResetCfmMedia = new HashSet<>();
        allowedToPrepareProfile = new HashSet<>();
        allowedToSynchronizeProfile = new HashSet<>();
        allowedToDeployProfile = new HashSet<>();
        availableProfiles = new HashSet<>();
    }

    /**
     * Defaults to 0 until set.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns the stored set itself, so adding to it changes this object.
     */
    public Set<String> getAllowedToStart() {
        return allowedToStart;
    }

    /**
     * Replaces the set wholesale; the caller's set is stored by reference, not copied.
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

    public Set<IdAndNameUI> getAvailableProfiles() {
        return availableProfiles;
    }

    public void setAvailableProfiles(Set<IdAndNameUI> availableProfiles) {
        this.availableProfiles = availableProfiles;
    }
}
