package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.monitoring.agent.dao.FactAgentTimeDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.AsfAgentStatus;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentTime;
import com.raltarel.qp.stat.shared.repository.EntityCache;
import com.raltarel.qp.stat.util.DimUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository for {@link FactAgentTime} entities.
 */
@Component
public class FactAgentTimeRepository {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private FactAgentTimeDAO agentTimeDAO;

    private AsfAgentStatusRepository agentCurrentStatusRepository;

    private DimAgentRepository agentRepository;

    // Each agent has its own lock for the fact table, so we don't need to synchronize on the entire table
    private Map<Long, Object> agentLocks = new ConcurrentHashMap<Long, Object>();

    /**
     * Caches the latest dateKey per status key. Every store for a status removes that status's
     * entry, so the next lookup reads the DB again.
     */
    private EntityCache<Long, Integer> maxDateKeyCache = new EntityCache<Long, Integer>();

    @Autowired
    public void setFactAgentTimeDAO(FactAgentTimeDAO agentTimeDAO) {
        this.agentTimeDAO = agentTimeDAO;
    }

    @Autowired
    public void setAgentCurrentStatusRepository(AsfAgentStatusRepository agentCurrentStatusRepository) {
        this.agentCurrentStatusRepository = agentCurrentStatusRepository;
    }

    @Autowired
    public void setAgentRepository(DimAgentRepository agentRepository) {
        this.agentRepository = agentRepository;
    }

    /**
     * Returns or creates a lock for the specified agent status id.
     * 
     * @param agentId The agentStatus id to return lock for.
     * @return The lock instance (never <code>null</code>)
     */
    public Object getLock(Long agentId) {
        // This fast path avoids the shared monitor. The ConcurrentHashMap makes locks created by
        // other threads visible without it.
        Object agentLock = agentLocks.get(agentId);
        if (agentLock != null) {
            return agentLock;
        }

        // Threads racing for a new id all end up with whichever object initNewLock stored, because
        // the map is re-read afterwards. Locks are never removed, so the map keeps one entry for
        // every key it has seen.
        initNewLock(agentId);

        return agentLocks.get(agentId);
    }

    protected void initNewLock(Long agentId) {
        // Holding the map's monitor makes the check and the put one step, so a lock that is
        // already in use is never replaced.
        synchronized (agentLocks) {
            if (agentLocks.get(agentId) == null) {
                agentLocks.put(agentId, new Object());
            }
        }
    }

    /**
     * Returns the {@link FactAgentTime} entry that belongs to the specified asfAgentStatusKey and dateKey.
     * 
     * @param asfAgentStatusKey The asfAgentStatus id to find data for.
     * @param dateKey The date (dateKey format) to find data for.
     * @return The single matching row or null if none found.
     */
    public FactAgentTime getFactAgentTime(Long asfAgentStatusKey, Integer dateKey) {
        // Reads take the same per-status lock as the store methods. A read therefore never runs
        // between a store's lookup and its insert for that status.
        synchronized (getLock(asfAgentStatusKey)) {
            return agentTimeDAO.getAgentTimeByDayAndAsfAgentStatusKey(dateKey, asfAgentStatusKey);
        }
    }

    /**
     * Returns the {@link FactAgentTime} entry that belongs to the specified asfAgentStatusKey and dateKey.
     * <p/>
     * This version will return rows containing dummy data.
     * 
     * @param asfAgentStatusKey The asfAgentStatus id to find data for.
     * @param dateKey The date (dateKey format) to find data for.
     * @return The single matching row or null if none found.
     */
    public FactAgentTime getFactAgentTimeAllowDummyData(Long asfAgentStatusKey, Integer dateKey) {
        synchronized (getLock(asfAgentStatusKey)) {
            return agentTimeDAO.getAgentTimeByDayAndAsfAgentStatusKeyAllowEmptyRows(dateKey, asfAgentStatusKey);
        }
    }

    /**
     * Insert or update an entry in the agent time fact table, updating only the JIQL provided fields.
     * 
     * @param agentTime the time data to write.
     */
    public void storeTimeForJiql(FactAgentTime agentTime) {
        synchronized (getLock(agentTime.getAsfAgentStatusKey())) {
            // The lookup counts dummy rows, so a day that already has a placeholder is updated
            // instead of getting a second row. Java monitors are reentrant, so taking the same
            // lock again inside this call does not block.
            FactAgentTime storedAgentTime = getFactAgentTimeAllowDummyData(agentTime.getAsfAgentStatusKey(), agentTime.getDateKey());

            // The cache entry is evicted under the lock. A concurrent
            // getMaxDateKeyForAgentCurrentStatus cannot re-cache the old maximum before this write
            // lands.
            maxDateKeyCache.remove(agentTime.getAsfAgentStatusKey());

            if (storedAgentTime == null) {
                agentTimeDAO.insert(agentTime);
            } else {
                // Only the JIQL columns are written, so daemon-provided values on the same row are
                // kept.
                agentTimeDAO.updateJiqlFields(agentTime);
            }
        }
    }

    /**
     * Insert or update an entry in the agent time fact table, updating only the Daemon event provided fields.
     * 
     * @param agentTime the time data to write.
     */
    public void storeTimeForDaemon(FactAgentTime agentTime) {
        synchronized (getLock(agentTime.getAsfAgentStatusKey())) {
            FactAgentTime storedAgentTime = getFactAgentTimeAllowDummyData(agentTime.getAsfAgentStatusKey(), agentTime.getDateKey());

            maxDateKeyCache.remove(agentTime.getAsfAgentStatusKey());

            if (storedAgentTime == null) {
                agentTimeDAO.insert(agentTime);
            } else {
                // Only the daemon columns are written, leaving the JIQL values on the row
                // untouched.
                agentTimeDAO.updateDaemonFields(agentTime);
            }
        }
    }

    /**
     * Find the latest dateKey in the fact table for the supplied agent status entry.
     * 
     * @param asfAgentStatusKey The agent status id to get max date key for.
     * @return The latest dateKey in the fact table for the specified asfAgentStatusKey.
     */
    public Integer getMaxDateKeyForAgentCurrentStatus(Long asfAgentStatusKey) {
        // Takes the per-status lock, so a cached value can't be read while a store for the same
        // status is evicting it.
        synchronized (getLock(asfAgentStatusKey)) {

            Integer maxDateKey = maxDateKeyCache.get(asfAgentStatusKey);
            if (maxDateKey != null) {
                return maxDateKey;
            }

            maxDateKey = agentTimeDAO.getMaxDateKeyForAsfAgentStatus(asfAgentStatusKey);
            // only cache non-null values
            if (maxDateKey != null) {
                maxDateKeyCache.store(asfAgentStatusKey, maxDateKey);
            }
            return maxDateKey;
        }
    }

    public void evictCache() {
        maxDateKeyCache.clear();
    }

    /**
     * Update the agent key for all agent time entries without data, using the old agent's id to locate these entries.
     * 
     * @param oldAgent The old agent.
     * @param newAgent The new agent.
     */
    public void updateAgentKey(DimAgent oldAgent, DimAgent newAgent) {
        // This runs under no per-agent lock and leaves maxDateKeyCache as it is. It matches rows
        // by agent id rather than by status key.
        agentTimeDAO.updateAgentKeyForAgentTimesWithoutData(oldAgent.getId(), newAgent.getId());
    }

    /**
     * Inserts a placeholder only when the day has no row at all, dummy rows included. The check
     * and the insert share the status lock, so two callers cannot both insert.
     */
    public void addDummyAgentTimeEntryForAgentIfNotExists(Long agentKey, Long currentAgentStatusKey, Integer dateKey) {
        synchronized (getLock(currentAgentStatusKey)) {
            FactAgentTime storedAgentTime = getFactAgentTimeAllowDummyData(currentAgentStatusKey, dateKey);
            if (storedAgentTime == null) {
                FactAgentTime newAgentTime = createDummyAgentEventTime(agentKey, currentAgentStatusKey, dateKey);
                agentTimeDAO.insert(newAgentTime);
            }
        }
    }

    /**
     * Returns the number of rows inserted. For example, if an agent's last row is for day D and
     * lastDateKey is D+3, rows for D+1, D+2 and D+3 are added and the count grows by 3. Agents
     * with no current status, or with no rows at all, are skipped with a warning.
     */
    public int addDummyAgentTimeEntriesForAllAgents(Integer lastDateKey) {
        int generatedEntries = 0;
        for (DimAgent agent : agentRepository.getAllNonRetiredAgents()) {
            AsfAgentStatus currentStatus = agentCurrentStatusRepository.getCurrentAgentStatusByOriginId(agent);
            if (currentStatus != null) {
                Long currentStatusId = currentStatus.getId();

                // The lock is held for the agent's whole fill, so stores for that status wait
                // until every day is in.
                synchronized (getLock(currentStatusId)) {
                    // Dummy rows count here, so days already filled by an earlier run are not
                    // generated again.
                    Integer lastKnownDateKey = agentTimeDAO.getMaxDateKeyForAsfAgentStatusIncludeDummyData(currentStatusId);
                    if (lastKnownDateKey != null) {
                        if (lastKnownDateKey < lastDateKey) {
                            // fill every day after the last known one up to and including lastDateKey
                            MutableDateTime currentDateTime = DimUtils.initDateTimeFromDimDateKey(lastKnownDateKey);
                            // The loop relies on this call moving currentDateTime forward one day,
                            // because the same object is passed on every pass. Without that,
                            // dayKey would never grow and the loop would not end.
                            Integer dayKey = DimUtils.getDimDateKeyForNextDay(currentDateTime);

                            // This assumes dateKeys compare in the same order as the dates they
                            // stand for.
                            while (dayKey <= lastDateKey) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Generating dummy psf_agent_status entry, originId={}, lastDateKey={}", currentStatus.getOriginId(), lastDateKey);
                                }
                                FactAgentTime newAgentTime = createDummyAgentEventTime(currentStatus.getAgentKey(), currentStatus.getId(), dayKey);
                                agentTimeDAO.insert(newAgentTime);
                                generatedEntries++;
                                dayKey = DimUtils.getDimDateKeyForNextDay(currentDateTime);
                            }
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping generation of psf_agent_status entries, originId={}, lastKnownDateKey={}, lastDateKey={}", currentStatus.getOriginId(), lastKnownDateKey,
                                        lastDateKey);
                            }
                        }
                    } else {
                        // Without any existing row there is no starting day, so nothing is
                        // generated for this agent.
                        log.warn("Unable to bulk insert empty entries into psf_agent_status,"
                                + " no entries exist for agent with origin id {}," + " this should not happen.", currentStatus.getOriginId());
                    }
                }
            } else {
                log.warn("Unable to locate asf_agent_status row for agent with id {}", agent.getId());
            }
        }
        return generatedEntries;
    }

    /**
     * noData is set to 1 to mark the row as a placeholder. Only the keys and the date are set, and
     * every other field keeps its default.
     */
    private FactAgentTime createDummyAgentEventTime(Long agentId, Long currentStatusId, Integer dateKey) {
        FactAgentTime agentTime = new FactAgentTime();
        agentTime.setAgentKey(agentId);
        agentTime.setAsfAgentStatusKey(currentStatusId);
        agentTime.setDateKey(dateKey);
        agentTime.setNoData(1);
        return agentTime;
    }
}
