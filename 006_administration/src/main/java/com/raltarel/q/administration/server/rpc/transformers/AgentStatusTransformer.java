/*
 * Maps the core agent lifecycle and profile state enums onto the UI enums held by AgentStatusUI.
 * The two-argument transform builds one AgentStatusUI from the two single-value overloads. Each
 * overload passes null through unchanged and throws a RuntimeException for any constant it has no
 * mapping for, so a constant added to a core enum needs a matching case here.
 */
package com.raltarel.q.administration.server.rpc.transformers;

import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;
import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;

public class AgentStatusTransformer {

    /**
     * Each half is converted on its own, so a null agent state with a non-null profile state gives
     * an AgentStatusUI whose agent part is null. An unmapped value in either half makes the whole
     * call throw.
     */
    public static AgentStatusUI transform(AgentState agentState, AgentProfileState profileState) {
        AgentStatusUI.AgentStateUI agentStateUI = transform(agentState);
        AgentStatusUI.ProfileStateUI profileStateUI = transform(profileState);
        return new AgentStatusUI(agentStateUI, profileStateUI);
    }

    public static AgentStatusUI.AgentStateUI transform(AgentState state) {
        if (state == null) {
            return null;
        }
        // Names map one to one, except RESETTING_CFM, which becomes RESETTING_CFM_LOGIC.
        switch (state) {
            case STARTING:
                return AgentStatusUI.AgentStateUI.STARTING;
            case STOPPING:
                return AgentStatusUI.AgentStateUI.STOPPING;
            case STARTED:
                return AgentStatusUI.AgentStateUI.STARTED;
            case STOPPED:
                return AgentStatusUI.AgentStateUI.STOPPED;
            case RESETTING_DATABASE:
                return AgentStatusUI.AgentStateUI.RESETTING_DATABASE;
            case RESETTING_CFM:
                return AgentStatusUI.AgentStateUI.RESETTING_CFM_LOGIC;
            case RESETTING_CFM_MEDIA:
                return AgentStatusUI.AgentStateUI.RESETTING_CFM_MEDIA;
            case UNKNOWN:
                return AgentStatusUI.AgentStateUI.UNKNOWN;
            // Reached only for AgentState constants not listed above.
            default:
                throw new RuntimeException("Unsupported state");
        }
    }

    public static AgentStatusUI.ProfileStateUI transform(AgentProfileState state) {
        if (state == null) {
            return null;
        }
        // The argument is non-null here, and each branch returns the UI constant with the same
        // name.
        if (AgentProfileState.PREPARED_FOR_SYNCHRONIZATION.equals(state)) {
            return AgentStatusUI.ProfileStateUI.PREPARED_FOR_SYNCHRONIZATION;
        } else if (AgentProfileState.SYNCHRONIZING.equals(state)) {
            return AgentStatusUI.ProfileStateUI.SYNCHRONIZING;
        } else if (AgentProfileState.SYNCHRONIZATION_INTERRUPTED.equals(state)) {
            return AgentStatusUI.ProfileStateUI.SYNCHRONIZATION_INTERRUPTED;
        } else if (AgentProfileState.SYNCHRONIZED.equals(state)) {
            return AgentStatusUI.ProfileStateUI.SYNCHRONIZED;
        } else if (AgentProfileState.DEPLOYING.equals(state)) {
            return AgentStatusUI.ProfileStateUI.DEPLOYING;
        } else if (AgentProfileState.DEPLOYED.equals(state)) {
            return AgentStatusUI.ProfileStateUI.DEPLOYED;
        } else if (AgentProfileState.DEPLOY_FAILED.equals(state)) {
            return AgentStatusUI.ProfileStateUI.DEPLOY_FAILED;
        } else {
            throw new RuntimeException("Unsupported state");
        }
    }
}
