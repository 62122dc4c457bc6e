/*
 * Decides which actions an agent may take from its state, profile state and recorded connections,
 * and adds its id to the matching sets of an AgentActionsAllowedDto. populateWithAllowedActions is
 * the entry point and chains the private predicates. An id lands in a set only when the agent
 * passes isActionsSupported and every guard enclosing that predicate. Calling it once per agent on
 * the same DTO groups many agent ids by action.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;

/**
 * Helper class for {@link QueueAgentJpa}
 */
public class AgentActionRules {

    public static void populateWithAllowedActions(QueueAgentJpa agent, AgentActionsAllowedDto actionsAllowed) {
        if (isActionsSupported(agent)) {
            // Start, stop and database reset need a recorded daemon connection and are withheld
            // while a profile is DEPLOYING. For example, a STOPPED agent with a daemon connection
            // but profile state DEPLOYING gets neither start nor database reset.
            if ((agent.getDaemonConnect() != null) && !(AgentProfileState.DEPLOYING.equals(agent.getPreparedProfileState()))) {
                if (isAllowedToStart(agent)) {
                    actionsAllowed.getAllowedToStart().add(agent.getId());
                }
                if (isAllowedToStop(agent)) {
                    actionsAllowed.getAllowedToStop().add(agent.getId());
                }
                if (isAllowedToResetDatabase(agent)) {
                    actionsAllowed.getAllowedToResetDatabase().add(agent.getId());
                }
                // The CFM resets and profile synchronize and deploy additionally need a recorded
                // jiql connection.
                if (agent.getJiqlConnect() != null) {
                    if (isAllowedToResetCfmLogic(agent)) {
                        actionsAllowed.getAllowedToResetCfmLogic().add(agent.getId());
                    }
                    if (isAllowedToResetCfmMedia(agent)) {
                        actionsAllowed.getAllowedToResetCfmMedia().add(agent.getId());
                    }
                    if (isAllowedToSynchronizeProfile(agent)) {
                        actionsAllowed.getAllowedToSynchronizeProfile().add(agent.getId());
                    }
                    if (isAllowedToDeployProfile(agent)) {
                        actionsAllowed.getAllowedToDeployProfile().add(agent.getId());
                    }
                }
            }
            // Preparing a profile depends only on profile state, not on connections, so it is
            // checked outside the daemon block.
            if (isAllowedToPrepareProfile(agent)) {
                actionsAllowed.getAllowedToPrepareProfile().add(agent.getId());
            }
        }
    }

    /**
     * Excludes the agent whose id is central, and agents whose jiql version starts with 2.2.
     * getJiqlVersion must return non-null here, or startsWith throws a NullPointerException.
     */
    private static boolean isActionsSupported(QueueAgentJpa agent) {
        return !"central".equals(agent.getId())
               && !agent.getJiqlVersion().startsWith("2.2");
    }

    private static boolean isAllowedToStart(QueueAgentJpa agent) {
        return AgentState.STOPPED.equals(agent.getAgentState());
    }

    /**
     * Stop is offered while STARTED and also during either CFM reset.
     */
    private static boolean isAllowedToStop(QueueAgentJpa agent) {
        return AgentState.STARTED.equals(agent.getAgentState())
               || AgentState.RESETTING_CFM.equals(agent.getAgentState())
               || AgentState.RESETTING_CFM_MEDIA.equals(agent.getAgentState());
    }

    private static boolean isAllowedToResetDatabase(QueueAgentJpa agent) {
        return AgentState.STOPPED.equals(agent.getAgentState());
    }

    /**
     * A logic reset is allowed while STARTED or during a running media reset, but a media reset is
     * allowed only from STARTED.
     */
    private static boolean isAllowedToResetCfmLogic(QueueAgentJpa agent) {
        return AgentState.STARTED.equals(agent.getAgentState()) ||
               AgentState.RESETTING_CFM_MEDIA.equals(agent.getAgentState());
    }

    private static boolean isAllowedToResetCfmMedia(QueueAgentJpa agent) {
        return AgentState.STARTED.equals(agent.getAgentState());
    }

    private static boolean isAllowedToSynchronizeProfile(QueueAgentJpa agent) {
        return AgentState.STARTED.equals(agent.getAgentState())
               && AgentProfileState.PREPARED_FOR_SYNCHRONIZATION.equals(agent.getPreparedProfileState());
    }

    /**
     * Deploy needs a STARTED agent whose profile is either SYNCHRONIZED or DEPLOY_FAILED, so a
     * failed deploy can be run again.
     */
    private static boolean isAllowedToDeployProfile(QueueAgentJpa agent) {
        return AgentState.STARTED.equals(agent.getAgentState())
               && (AgentProfileState.SYNCHRONIZED.equals(agent.getPreparedProfileState())
               || AgentProfileState.DEPLOY_FAILED.equals(agent.getPreparedProfileState()));
    }

    private static boolean isAllowedToPrepareProfile(QueueAgentJpa agent) {
        return !AgentProfileState.SYNCHRONIZING.equals(agent.getPreparedProfileState())
               && !AgentProfileState.DEPLOYING.equals(agent.getPreparedProfileState());
    }

}
