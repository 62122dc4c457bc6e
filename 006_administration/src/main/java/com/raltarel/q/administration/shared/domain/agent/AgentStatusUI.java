/*
 * Pairs an agent state with a profile state, plus prepared and current profiles, and derives from
 * the two states whether an operation is in progress and what text to show. isOnGoing combines the
 * two state checks, and toString prefers an in-progress profile state over the agent state. equals
 * and hashCode look only at the two states.
 */
package com.raltarel.q.administration.shared.domain.agent;

import com.google.gwt.user.client.rpc.IsSerializable;

public class AgentStatusUI implements IsSerializable {

    public static enum AgentStateUI {
        STARTING, STARTED, STOPPING, STOPPED, RESETTING_DATABASE, RESETTING_CFM_LOGIC, RESETTING_CFM_MEDIA, UNKNOWN
    }

    public static enum ProfileStateUI {
        PREPARED_FOR_SYNCHRONIZATION, SYNCHRONIZING, SYNCHRONIZATION_INTERRUPTED, SYNCHRONIZED, DEPLOYING, DEPLOYED, DEPLOY_FAILED
    }

    private AgentStateUI agentState;

    private ProfileStateUI profileState;

    private AgentProfileUI preparedProfile;

    private AgentProfileUI currentProfile;

    public AgentStatusUI() {
    }

    /**
     * The only way to set agentState, since the class has no setter for it.
     */
    public AgentStatusUI(AgentStateUI agentState, ProfileStateUI profileState) {
        this.agentState = agentState;
        this.profileState = profileState;
    }

    public AgentStateUI getAgentState() {
        return agentState;
    }

    public ProfileStateUI getProfileState() {
        return profileState;
    }

    public void setProfileState(ProfileStateUI profileState) {
        this.profileState = profileState;
    }

    public AgentProfileUI getPreparedProfile() {
        return preparedProfile;
    }

    public void setPreparedProfile(AgentProfileUI preparedProfile) {
        this.preparedProfile = preparedProfile;
    }

    public AgentProfileUI getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(AgentProfileUI currentProfile) {
        this.currentProfile = currentProfile;
    }

    /**
     * True if either state is in progress; e.g. STOPPED with DEPLOYING gives true.
     */
    public boolean isOnGoing() {
        if (isAgentStateOnGoing() || isProfileStateOnGoing()) {
            return true;
        }

        return false;
    }

    /**
     * STARTING, STOPPING and the three RESETTING states count as in progress; STARTED, STOPPED,
     * UNKNOWN and null do not.
     */
    public boolean isAgentStateOnGoing() {
        boolean starting = AgentStatusUI.AgentStateUI.STARTING.equals(agentState);
        boolean stopping = AgentStatusUI.AgentStateUI.STOPPING.equals(agentState);
        boolean databaseResetting = AgentStatusUI.AgentStateUI.RESETTING_DATABASE.equals(agentState);
        boolean cfmLogicResetting = AgentStatusUI.AgentStateUI.RESETTING_CFM_LOGIC.equals(agentState);
        boolean cfmMediaResetting = AgentStatusUI.AgentStateUI.RESETTING_CFM_MEDIA.equals(agentState);

        if (starting || stopping || databaseResetting || cfmLogicResetting || cfmMediaResetting) {
            return true;
        }

        return false;
    }

    /**
     * Only SYNCHRONIZING and DEPLOYING count; SYNCHRONIZATION_INTERRUPTED, DEPLOY_FAILED and null
     * do not.
     */
    public boolean isProfileStateOnGoing() {
        boolean synchronizing = AgentStatusUI.ProfileStateUI.SYNCHRONIZING.equals(profileState);
        boolean deploying = AgentStatusUI.ProfileStateUI.DEPLOYING.equals(profileState);

        if (synchronizing || deploying) {
            return true;
        }

        return false;
    }

    /**
     * True only when both states here are non-null and equal to the other's; the profiles and any
     * subclass fields are not compared.
     */
    @Override
    public boolean equals(final Object obj) {
        final AgentStatusUI other = (AgentStatusUI) obj;
        if ((other != null) && (agentState != null) && agentState.equals(other.getAgentState())) {
            if ((profileState != null) && profileState.equals(other.profileState)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes 31 times the agent state's hash plus the profile state's hash, using 0 for a null
     * state.
     */
    @Override
    public int hashCode() {
        int result = (agentState == null) ? 0 : agentState.hashCode();
        result = 31 * result + ((profileState == null) ? 0 : profileState.hashCode());
        return result;
    }

    /**
     * STARTED with DEPLOYING gives DEPLOYING, STARTED with DEPLOYED gives STARTED, and a null
     * agent state with no active profile gives an empty string.
     */
    @Override
    public String toString() {
        String statusString = "";
        if (isProfileStateOnGoing()) {
            statusString = this.getProfileState().toString();
        } else if (this.getAgentState() != null) {
            statusString = this.getAgentState().toString();
        }

        return statusString;
    }
}
