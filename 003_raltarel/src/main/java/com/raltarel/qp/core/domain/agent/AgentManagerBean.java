/*
 * Stateless bean that serves agent reads, agent deletion, allowed-action summaries and
 * connection-status updates on top of the queue agent, activity and log DAOs. Reads load
 * QueueAgentJpa rows and convert them with AgentUtil. Connection updates for the jiql side and the
 * daemon side share one path: fetch the per-channel StateUpdateTimestamp from the singleton,
 * persist under its monitor if it accepts the event timestamp, reload the agent, log an activity
 * entry, and, when a write happened, copy the new values onto the entity and push a change event
 * under the same monitor again.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.api.domain.ListSnapshotDto;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.agent.Domains;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.qagent.AgentActivityManager;
import com.raltarel.qp.core.stat.CentralAgentEventManagerBean;
import com.raltarel.qp.core.util.AgentUtil;
import com.raltarel.qp.exception.QException;

import de.novanic.eventservice.client.event.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AgentManagerBean implements AgentManager {

    private static final Logger log = LoggerFactory.getLogger(AgentManager.class);

    @EJB
    private QueueAgentDao agentDao;

    @EJB
    private QueueAgentActivityDao agentActivityDao;
    
    @EJB
    private CentralAgentEventManagerBean centralAgentEventManagerBean;

    @EJB
    AgentActivityManager agentActivityManager;
   
    @EJB
    private AgentLogDao agentLogDao;

    @PersistenceContext(unitName = "qp_central")
    EntityManager entityManager;
    
    /**
     * Supplies one shared StateUpdateTimestamp per channel id, so every pooled instance of this
     * bean synchronizes on the same object for a given channel.
     */
    @EJB
    private AgentStateUpdateTimestamp agentLockManagerBean;


    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * A plain instance per bean, used only in notifyIfUpdated to copy the new connection values
     * onto the reloaded entity before it is turned into a DTO.
     */
    private QueueAgentParameterUtil queueAgentParameterUtil = new QueueAgentParameterUtil();
    

    /**
     * Converts every row returned by getAll, in the DAO's order; an empty table gives an empty
     * list.
     */
    @Override
    public List<QAgentDTO> getAgents() throws QException {
        List<QueueAgentJpa> jpas = agentDao.getAll();
        List<QAgentDTO> dtos = new ArrayList<>();
        for (QueueAgentJpa jpa : jpas) {
            dtos.add(AgentUtil.jpaToDto(jpa));
        }
        return dtos;
    }

    @Override
    public ListSnapshotDto<QAgentDTO> findAgents(boolean asc) throws QException {
        ListSnapshotDto<QAgentDTO> snapshot = new ListSnapshotDto();
        List<QAgentDTO> result = agentDao.getAgents(asc);
        snapshot.setSnapshot(result);
        // The total comes from a separate count query, not from the size of the returned list.
        int totalCount = agentDao.getAgentsCount();
        snapshot.setTotalSize(totalCount);
        return snapshot;
    }

    @Override
    public QAgentDTO getAgent(String id) throws QException {
        QueueAgentJpa jpa = agentDao.findById(id);
        return AgentUtil.jpaToDto(jpa);
    }

    @Override
    public Set<String> getQueueEngines(List<Integer> branches) throws QException {
        return agentDao.getQueueAgentsForBranches(branches);
    }

    /**
     * Activity rows point at the agent through their agent relation, so they and the log rows are
     * removed before the agent row itself; the retire event is sent only after all three deletes
     * return without throwing.
     */
    @Override
    public void deleteAgent(String agentId) throws QException {
        QueueAgentJpa jpa = agentDao.findById(agentId);
        agentActivityDao.deleteActivitiesForAgent(agentId);
        agentLogDao.deleteLogsForAgent(agentId);
        agentDao.delete(jpa);
        centralAgentEventManagerBean.sendAgentRetireEvent(agentId);
    }
    
    @Override
    public AgentActionsAllowedDto getAgentsPerAllowedActions(Set<String> agentIds) throws QException {
        AgentActionsAllowedDto actionsAllowed = new AgentActionsAllowedDto();
        // The total is the number of requested ids, so ids with no stored agent still count; an
        // empty set skips the query and returns a DTO holding only that zero.
        actionsAllowed.setTotalCount(agentIds.size());
        if (!agentIds.isEmpty()) {
            List<QueueAgentJpa> agents = agentDao.getAgentsById(agentIds);
            for (QueueAgentJpa agent : agents) {
                AgentActionRules.populateWithAllowedActions(agent, actionsAllowed);
            }
        }
        return actionsAllowed;
    }


    /**
     * Daemon updates carry an AgentState and use the "<id>_daemon" channel.
     */
    @Override
    public void updateDaemonConnectionStatus(QueueAgentJpa queueAgent, String name, boolean isConnected, String version, AgentState agentState, String eventTimestamp) throws QException {
        updateConnectionStatus(queueAgent, name, isConnected, false, version, agentState, eventTimestamp);
    }

    /**
     * Jiql updates pass a null AgentState and use the bare agent id as channel.
     */
    @Override
    public void updateJiqlConnectionStatus(QueueAgentJpa queueAgent, String name, boolean isConnected, String version, String eventTimestamp) throws QException {
        updateConnectionStatus(queueAgent, name, isConnected, true, version, null, eventTimestamp);
    }

    /**
     * Persists the change only when the channel's timestamp object allows this event's timestamp.
     * It then reloads the agent and always logs an activity. If the write happened, it also
     * notifies listeners.
     */
    private void updateConnectionStatus(QueueAgentJpa queueAgent, String name, boolean isConnected, boolean isJiql, String version, AgentState agentState, String eventTimestamp) throws QException {

        String channelId = getChannelId(queueAgent, isJiql);

        log.debug("Updating connection status for {} at agent {} to '{}', at eventTime {}",
                isJiql ? "jiql" : "daemon",
                queueAgent.getId(),
                isConnected ? "connected" : "disconnected", eventTimestamp);

        // one lock object per channel id
        StateUpdateTimestamp lock = agentLockManagerBean.getStateUpdateTimestamp(channelId);

        boolean updateOccurred;
        // Holding the channel monitor makes the timestamp check and the write one step for this
        // channel, so two events for the same channel cannot both pass the check before either
        // writes.
        synchronized (lock) {
            updateOccurred = persistStatusChange(queueAgent.getId(), name, isConnected, isJiql, version, agentState, eventTimestamp, lock);
        }


        // Reloads the agent so the fields written by persistConnectionStatus are read back,
        // instead of using the caller's copy.
        queueAgent = agentDao.findById(queueAgent.getId());
        // The activity is logged on every call, even when the timestamp check rejected the write.
        logActivity(queueAgent, isConnected, isJiql);


        // The monitor is taken a second time for the notify step, and the timestamp test is
        // repeated inside notifyIfUpdated.
        if (updateOccurred) {
            synchronized (lock) {
                queueAgent = notifyIfUpdated(queueAgent, channelId, name, isConnected, isJiql, version, agentState, eventTimestamp, lock);
            }
        }

        log.debug("Updated connection status for {} at agent {} to '{}', at eventTime {}",
                isJiql ? "jiql" : "daemon",
                queueAgent.getId(),
                isConnected ? "connected" : "disconnected", eventTimestamp);
    }




    /**
     * Returns true only when isUpdateAllowed accepted eventTimestamp and the DAO write was issued;
     * a rejected event is only logged at debug level.
     */
    private boolean persistStatusChange(String queueAgentId, String name, boolean isConnected, boolean isJiql, String version, AgentState agentState, String eventTimestamp, StateUpdateTimestamp lock) {
        boolean updateOccurred = false;
        if (lock.isUpdateAllowed(eventTimestamp)) {
            agentDao.persistConnectionStatus(queueAgentId, name, isConnected, isJiql, version, agentState, eventTimestamp);
            updateOccurred = true;
        } else {
            log.debug("Not updating connection status for {} at agent {} to '{}', at eventTime {}, it is to old",
                    isJiql ? "jiql" : "daemon",
                    queueAgentId,
                    isConnected ? "connected" : "disconnected", eventTimestamp);
        }

        return updateOccurred;
    }

    private QueueAgentJpa notifyIfUpdated(QueueAgentJpa queueAgent, String channelId, String name, boolean isConnected, boolean isJiql, String version, AgentState agentState, String eventTimestamp, StateUpdateTimestamp lock) throws QException {


        // The same timestamp test runs again in this second locked section; only if it passes are
        // the fields copied and the event sent, otherwise the entity is returned unchanged and
        // stays attached.
        if (lock.isUpdateAllowed(eventTimestamp)) {

            queueAgentParameterUtil.changeFieldsOnAgent(queueAgent, name, isConnected, isJiql, version, agentState, eventTimestamp);

            Object o;
            // The cast to Event below requires both the jiql DTO and the daemon DTO to implement
            // Event, or a ClassCastException is thrown.
            if (isJiql) {
                o = AgentUtil.jpaToJiqlDto(queueAgent);
            } else {
                o = AgentUtil.jpaToDaemonDto(queueAgent);
            }

            agentActivityManager.notifyAgentChange(channelId, Domains.ADMINISTRATION_AGENTS, (Event) o);

            // detach the agent from the entity manager
            entityManager.detach(queueAgent);
        }

        return queueAgent;
    }

    private void logActivity(QueueAgentJpa queueAgent, boolean isConnected, boolean isJiql) throws QException {
        if (isConnected) {
            agentActivityManager.logActivity(queueAgent, isJiql ? "connection.jiql.connected" : "connection.daemon.connected");
        } else {
            agentActivityManager.logActivity(queueAgent, isJiql ? "connection.jiql.disconnected" : "connection.daemon.disconnected");
        }
    }

    /**
     * Jiql events use the agent id as channel; daemon events append a suffix, e.g. agent "A1"
     * gives "A1_daemon", so the two sides of one agent lock and check timestamps independently.
     */
    private String getChannelId(QueueAgentJpa queueAgent, boolean isJiql) {
        String channelId = queueAgent.getId();
        if (!isJiql) {
            channelId = queueAgent.getId() + "_" + "daemon";
        }
        return channelId;
    }
}
