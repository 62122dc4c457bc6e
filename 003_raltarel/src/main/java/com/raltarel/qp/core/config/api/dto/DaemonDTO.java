/*
 * Adds the daemon's runtime view to the base agent fields: agent state, profile state, current and
 * prepared profiles as id-name pairs, and connection status with the time it last changed. All
 * fields are plain mutable properties with no checks between them. A prepared profile, for
 * instance, can be set whatever the profile state holds. QAgentDTO extends this class to add the
 * queue-agent connection fields.
 */
package com.raltarel.qp.core.config.api.dto;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;

/**
 * An agent daemon: its state, its current and prepared profiles, whether it is connected and since when.
 */
public class DaemonDTO extends BaseAgentDTO {

    private AgentState agentState;

    private AgentProfileState profileState;

    private IdAndNameDTO currentProfile;

    private IdAndNameDTO preparedProfile;

    /**
     * False in a new instance until setDaemonConnected is called.
     */
    private boolean daemonConnected;

    /**
     * Kept as a string, so its format is whatever the caller writes; nothing here parses or checks
     * it.
     */
    private String daemonConnectionChangedSince;

    private static final long serialVersionUID = 1L;

    public AgentState getAgentState() {
        return agentState;
    }

    public void setAgentState(AgentState agentState) {
        this.agentState = agentState;
    }

    public AgentProfileState getProfileState() {
        return profileState;
    }

    public void setProfileState(AgentProfileState profileState) {
        this.profileState = profileState;
    }

    public IdAndNameDTO getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(IdAndNameDTO currentProfile) {
        this.currentProfile = currentProfile;
    }

    public IdAndNameDTO getPreparedProfile() {
        return preparedProfile;
    }

    public void setPreparedProfile(IdAndNameDTO preparedProfile) {
        this.preparedProfile = preparedProfile;
    }

    public boolean isDaemonConnected() {
        return daemonConnected;
    }

    public void setDaemonConnected(boolean daemonConnected) {
        this.daemonConnected = daemonConnected;
    }

    public String getDaemonConnectionChangedSince() {
        return daemonConnectionChangedSince;
    }

    public void setDaemonConnectionChangedSince(String daemonConnectionChangedSince) {
        this.daemonConnectionChangedSince = daemonConnectionChangedSince;
    }
}
