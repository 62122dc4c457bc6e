package com.raltarel.qp.core.agent;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.core.common.Status;

/**
 * A class used to provide a status representation of an agent.
 *
 * 
 */
public class AgentStatus extends Status {
    /**
     * The two states are fixed at construction; only the prepared and current profiles can change
     * afterwards.
     */
    private final AgentState agentState;
    private final AgentProfileState profileState;

    /**
     * Both profiles stay null until their setters are called, since no constructor takes them.
     */
    private IdAndNameDTO preparedProfile;
    private IdAndNameDTO currentProfile;

    /**
     * Creates a {@link AgentStatus} object for an unknown agent status. This type of AgentStatus
     * represents agent status information that can't be resolved. For example when agent communication
     * is lost.
     */
    public AgentStatus() {
        super();
        this.agentState = AgentState.UNKNOWN;
        // An unknown status has no profile state, so callers of getProfileState must handle null.
        this.profileState = null;
    }

    /**
     * @param agentState the current state of the agent.
     * @param profileState the current state of the agents profile.
     */
    public AgentStatus(AgentState agentState, AgentProfileState profileState) {
        // Neither argument is checked, so null states can be stored here too.
        super();
        this.agentState = agentState;
        this.profileState = profileState;
    }

    public AgentState getAgentState() {
        return agentState;
    }

    public AgentProfileState getProfileState() {
        return profileState;
    }

    public IdAndNameDTO getPreparedProfile() {
        return preparedProfile;
    }

    /**
     * @param preparedProfile the profile which is selected to be deployed on the agent.
     */
    public void setPreparedProfile(IdAndNameDTO preparedProfile) {
        this.preparedProfile = preparedProfile;
    }

    public IdAndNameDTO getCurrentProfile() {
        return currentProfile;
    }

    /**
     * @param currentProfile the profile which is currently deployed on the agent.
     */
    public void setCurrentProfile(IdAndNameDTO currentProfile) {
        this.currentProfile = currentProfile;
    }
}
