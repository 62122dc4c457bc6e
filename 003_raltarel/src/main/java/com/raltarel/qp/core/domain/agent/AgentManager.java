package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.api.domain.ListSnapshotDto;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business logic combined with persistence layer access.
 */
@Local
public interface AgentManager {

    /** Get all agents */
    List<QAgentDTO> getAgents() throws QException;

    /** Fetch List of a snapshot of agents.
     * @param asc - Sort the agents in ascending order (descending if false)
     * @return
     */
    ListSnapshotDto<QAgentDTO> findAgents(boolean asc) throws QException;

    /** Get agent by id */
    QAgentDTO getAgent(String id) throws QException;

    /** Get names of queue engines for specific branches.
     *
     * @param branches ids of the branches
     * @return non-null list of unique queue engine names
     */
    Set<String> getQueueEngines(List<Integer> branches) throws QException;

    /** Deletes an agent from the database.
     * @param agentId - the agent id of the agent to be deleted.
     */
    void deleteAgent(String agentId) throws QException;

    /**
     * Returns agents grouped per allowed actions.
     */
    AgentActionsAllowedDto getAgentsPerAllowedActions(Set<String> agentIds) throws QException;

    /**
     * updates Jiql connection status to central DB.
     */
    void updateJiqlConnectionStatus(QueueAgentJpa agent, String name, boolean isConnected, String version, String eventTimestamp) throws QException;

    /**
     * updates Daemon connection status to central DB.
     */
    void updateDaemonConnectionStatus(QueueAgentJpa agent, String name, boolean isConnected, String version, AgentState state, String eventTimestamp) throws QException;

}
