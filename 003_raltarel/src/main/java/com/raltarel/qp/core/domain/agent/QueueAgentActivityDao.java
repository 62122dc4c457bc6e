/*
 * Local DAO view over agent activity entries: newest-first listing, deletion per agent, trimming
 * to the newest N, and counting entries per agent.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.config.api.dto.ActivityDto;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Local;

@Local
public interface QueueAgentActivityDao extends Dao<QueueAgentActivityJpa> {
    List<ActivityDto> getActivities(String agentId, int maxResult) throws QException;
    void deleteActivitiesForAgent(String agentId) throws QException;

    void deleteObsoleteActivityLogEntriesForAgent(String agentId, Long threshold) throws QException;

    /**
     * Fills the caller's map instead of returning a new one, adding to any counts already in it.
     */
    void getActivityCountPerAgent(ConcurrentHashMap<String, Long> agentLogEntryCountMap);
}
