/*
 * Stateless JPA implementation of the agent activity DAO on the qp_central persistence unit.
 * Queries filter on a.agent.id, so activities are bound to agents through the agent relation.
 * Every method except getActivityCountPerAgent converts a RuntimeException into a QException.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.config.api.dto.ActivityDto;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
public class QueueAgentActivityJpaDao extends JpaDao<QueueAgentActivityJpa> implements QueueAgentActivityDao {

    /**
     * The constructor expression builds ActivityDto objects directly from timestamp and activity,
     * newest first, so ActivityDto needs a matching two-argument constructor.
     */
    private static String GET_ACTIVITIES_QUERY = "SELECT new " + ActivityDto.class.getName() + "(a.timestamp, a.activity) FROM QueueAgentActivityJpa a WHERE a.agent.id = :agentId ORDER BY a.timestamp DESC";

    @Override
    public List<ActivityDto> getActivities(String agentId, int maxResult) throws QException {
        try {
            TypedQuery<ActivityDto> query = entityManager.createQuery(GET_ACTIVITIES_QUERY, ActivityDto.class);
            query.setParameter("agentId", agentId);
            // Caps the list at maxResult rows, so the caller gets the newest maxResult entries.
            query.setMaxResults(maxResult);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }


    @Override
    public void deleteActivitiesForAgent(String agentId) throws QException {
        try {
            String jpql = "DELETE FROM QueueAgentActivityJpa a WHERE a.agent.id = :agentId";
            Query query = entityManager.createQuery(jpql);
            query.setParameter("agentId", agentId);
            query.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Keeps only the newest threshold entries of the agent and deletes the rest. Example:
     * threshold 100 with 150 entries selects the 100 newest ids and deletes the other 50.
     */
    @Override
    public void deleteObsoleteActivityLogEntriesForAgent(String agentId, Long threshold) throws QException {
        try {

            String query1 = "SELECT a2.id FROM QueueAgentActivityJpa a2 WHERE a2.agent.id = :agentId ORDER BY timestamp DESC";
            // Only ids are loaded, newest first and limited to threshold, forming the keep list
            // for the delete.
            List<Number> l = entityManager.createQuery(query1).setParameter("agentId", agentId).setMaxResults(threshold.intValue()).getResultList();

            // An agent with no entries returns early, so the delete never runs with an empty IN
            // list.
            if (l == null || l.size() == 0) {
                log.debug("No obsolete activities for {}", agentId);
                return;
            }

            String jpql = "DELETE FROM QueueAgentActivityJpa a WHERE a.agent.id = :agentId AND a.id NOT IN (:idList)";
            Query query = entityManager.createQuery(jpql);
            query.setParameter("agentId", agentId);
            query.setParameter("idList", l);

            int i = query.executeUpdate();
            if (log.isDebugEnabled()) {
                log.debug("Deletion of obsolete agent activity log entries deleted {} entries", i);
            }

        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Reads one agent id per activity row across the whole table and counts them in the given map.
     * Example: rows a, a, b on an empty map give a=2 and b=1.
     */
    @Override
    public void getActivityCountPerAgent(ConcurrentHashMap<String, Long> agentLogEntryCountMap) {
        if (log.isDebugEnabled()) {
            log.debug("Starting to get agent activities@" + System.currentTimeMillis());
        }
        String jpql = "SELECT activity.agent.id FROM QueueAgentActivityJpa activity";
        Query query = entityManager.createQuery(jpql);
        List<String> rows = query.getResultList();
        if (rows != null && rows.size() > 0) {
            for (String agentId : rows) {
                if (!agentLogEntryCountMap.containsKey(agentId)) {
                    agentLogEntryCountMap.put(agentId, 1L);
                    log.trace("Added agent activity entry for {}", agentId);
                } else {
                    Long agentActivityCount = agentLogEntryCountMap.get(agentId);
                    agentActivityCount = Long.valueOf(agentActivityCount.longValue() + 1L);
                    agentLogEntryCountMap.replace(agentId, agentActivityCount);
                    log.trace("Increased activity for {} to {}", agentId, agentActivityCount);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Finished getting agent activities@" + System.currentTimeMillis());
        }
    }

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
