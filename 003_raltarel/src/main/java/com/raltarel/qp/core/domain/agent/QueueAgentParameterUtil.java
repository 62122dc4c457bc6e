/*
 * Applies one connection event to an agent entity in memory and leaves persisting it to the
 * caller. The two flags choose which connection's columns change: connecting writes the connect
 * time and clears the disconnect time, and disconnecting does the reverse.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;

public class QueueAgentParameterUtil {
	
    public void changeFieldsOnAgent(QueueAgentJpa queueAgent, String name, boolean isConnected, boolean isJiql, String version, AgentState agentState, String timestamp) {
        
        if (isConnected) {
            // A null name leaves the stored name unchanged.
            if (name != null) {
                queueAgent.setName(name);
            }
            if (isJiql) {
                queueAgent.setJiqlConnect(timestamp);
                queueAgent.setJiqlDisconnect(null);
                queueAgent.setJiqlVersion(version);
            } else {
                queueAgent.setDaemonConnect(timestamp);
                queueAgent.setDaemonDisconnect(null);
                // Only daemon events set the agent state; jiql events never change it.
                queueAgent.setAgentState(agentState);
                queueAgent.setDaemonVersion(version);
            }
        } else {
            if (isJiql) {
                queueAgent.setJiqlConnect(null);
                queueAgent.setJiqlDisconnect(timestamp);
            } else {
                queueAgent.setDaemonConnect(null);
                queueAgent.setDaemonDisconnect(timestamp);
                // Losing the daemon rolls back an interrupted profile step: synchronizing becomes
                // prepared-for-synchronization, and deploying becomes synchronized. Other states
                // and null are left as they are.
                if (queueAgent.getPreparedProfileState() != null) {
                    if (queueAgent.getPreparedProfileState() == AgentProfileState.SYNCHRONIZING) {
                        queueAgent.setPreparedProfileState(AgentProfileState.PREPARED_FOR_SYNCHRONIZATION);
                    } else if (queueAgent.getPreparedProfileState() == AgentProfileState.DEPLOYING) {
                        queueAgent.setPreparedProfileState(AgentProfileState.SYNCHRONIZED);
                    }
                }
                queueAgent.setAgentState(AgentState.UNKNOWN);
            }
        }
    }
}
