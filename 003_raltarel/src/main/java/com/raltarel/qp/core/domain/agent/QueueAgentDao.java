/*
 * DAO contract for queue agent rows: id and branch lookups, DTO listing with a count, connection
 * and version reads, and connection-status writes.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

public interface QueueAgentDao extends Dao<QueueAgentJpa> {

    Set<String> getAllQagentIds() throws QException;

    Set<String> getQueueAgentsForBranches(List<Integer> branches) throws QException;
    
    /**
     * Returns DTOs directly, sorted by the asc flag, unlike getAll, which returns entities.
     */
    List<QAgentDTO> getAgents(boolean asc) throws QException;

    int getAgentsCount() throws QException;
    
    List<QueueAgentJpa> getAgentsById(Set<String> agentIds) throws QException;

    AgentConnectionsDto getConnections(String id) throws QException;

    String getVersion(String id);

    void setAllAgentsDisconnected();

    /**
     * The only write path used by AgentManagerBean for connection changes; jiql selects the jiql
     * or daemon side and status tells connected from disconnected.
     */
    void persistConnectionStatus(String queueAgentId, String name, boolean status, boolean jiql, String version, AgentState agentState, String eventTimestamp);

}
