/*
 * Spring component that keeps one agent status row per origin id and reads and writes it through
 * AsfAgentStatusDAO. Each update method first looks up the row by the agent's origin id. If no row
 * exists, it sets any null status key to the DISCONNECT jiql event type key, inserts the row and
 * returns the new id. If a row exists, it passes the given object to the matching DAO update and
 * returns the existing id. The other methods delegate directly to the DAO.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.event.agent.AgentEventTypeEnum;
import com.raltarel.qp.stat.monitoring.agent.dao.AsfAgentStatusDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.AsfAgentStatus;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlEventType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AsfAgentStatusRepository {

    @Autowired
    private AsfAgentStatusDAO asfAgentStatusDAO;

    @Autowired
    private DimJiqlEventTypeRepository jiqlEventTypeRepository;

    public AsfAgentStatus getCurrentAgentStatusByOriginId(DimAgent dimAgent) {
        return asfAgentStatusDAO.getByOriginId(dimAgent.getOriginId());
    }

    public Long updateDaemonStatus(DimAgent dimAgent, AsfAgentStatus asfAgentStatus) {
        // dimAgent must not be null. The lookup uses dimAgent's origin id, not any field of
        // asfAgentStatus.
        AsfAgentStatus currentStatus = asfAgentStatusDAO.getByOriginId(dimAgent.getOriginId());
        if (currentStatus == null) {
            setDisconnectedIfMissingStatus(asfAgentStatus);
            AsfAgentStatus created = asfAgentStatusDAO.insert(asfAgentStatus);
            return created.getId();
        } else {
            // asfAgentStatus is passed as given: the id of currentStatus is not copied into it,
            // and the method returns currentStatus's id.
            asfAgentStatusDAO.updateDaemonStatus(asfAgentStatus);
        }
        return currentStatus.getId();
    }

    public Long updateJiqlStatus(DimAgent dimAgent, AsfAgentStatus asfAgentStatus) {
        AsfAgentStatus currentStatus = asfAgentStatusDAO.getByOriginId(dimAgent.getOriginId());
        if (currentStatus == null) {
            setDisconnectedIfMissingStatus(asfAgentStatus);
            AsfAgentStatus created = asfAgentStatusDAO.insert(asfAgentStatus);
            return created.getId();
        } else {
            asfAgentStatusDAO.updateJiqlStatus(asfAgentStatus);
        }
        return currentStatus.getId();
    }

    private void setDisconnectedIfMissingStatus(AsfAgentStatus asfAgentStatus) {
        // Checks both keys first, so the DISCONNECT type is fetched or created only when at least
        // one key is missing. For example, jiql key 5 with a null daemon key keeps 5 and sets only
        // the daemon key.
        if (asfAgentStatus.getDaemonStatusKey() == null || asfAgentStatus.getJiqlStatusKey() == null) {
            DimJiqlEventType dimJiqlEventType = new DimJiqlEventType();
            dimJiqlEventType.setName(AgentEventTypeEnum.DISCONNECT.name());
            Long jiqlEventTypeDisconnectKey = jiqlEventTypeRepository.getOrCreateEventType(dimJiqlEventType).getId();
            if (asfAgentStatus.getJiqlStatusKey() == null) {
                asfAgentStatus.setJiqlStatusKey(jiqlEventTypeDisconnectKey);
            }
            if (asfAgentStatus.getDaemonStatusKey() == null) {
                asfAgentStatus.setDaemonStatusKey(jiqlEventTypeDisconnectKey);
            }
        }
    }

    public void deleteAgentStatus(String agentId) {
        asfAgentStatusDAO.deleteById(agentId);
    }

    public void updateAgentKey(String originId, Long agentKey) {
        asfAgentStatusDAO.updateAgentKey(originId, agentKey);
    }
}
