/*
 * Keeps one daily time fact row for each device controller status key and date key. Real
 * measurements arrive through storeTimeForDevice, which updates the day's existing row or inserts
 * a new one, filling in the branch and agent keys from the current status first. Placeholder rows
 * have noData set to 1 and all durations and disconnect counts set to zero. They are added either
 * for a single day or in bulk, for every controller, up to a target date key. A cache of the
 * earliest date key per status is read by getMinDateKeyForDeviceControllerCurrentStatus and
 * invalidated on every store.
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.unitevent.dao.FactDeviceControllerTimeDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.AsfDeviceControllerStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceController;
import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceControllerTime;
import com.raltarel.qp.stat.shared.repository.EntityCache;
import com.raltarel.qp.stat.util.DimUtils;

import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FactDeviceControllerTimeRepository {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private FactDeviceControllerTimeDAO deviceControllerTimeDAO;
    /**
     * Maps a status key to its earliest date key as reported by the DAO. Only non-null results are
     * stored, and an entry is dropped whenever a row is stored for that key.
     */
    private EntityCache<Long, Integer> minDateKeyCache = new EntityCache<>();

    private DimDeviceControllerRepository deviceControllerRepository;
    private AsfDeviceControllerStatusRepository deviceControllerCurrentStatusRepository;

    @Autowired
    public void setFactDeviceTimeDAO(FactDeviceControllerTimeDAO agentTimeDAO) {
        this.deviceControllerTimeDAO = agentTimeDAO;
    }

    @Autowired
    public void setDeviceControllerRepository(DimDeviceControllerRepository deviceControllerRepository) {
        this.deviceControllerRepository = deviceControllerRepository;
    }

    @Autowired
    public void setDeviceControllerCurrentStatusRepository(AsfDeviceControllerStatusRepository deviceControllerCurrentStatusRepository) {
        this.deviceControllerCurrentStatusRepository = deviceControllerCurrentStatusRepository;
    }

    public void storeTimeForDevice(FactDeviceControllerTime factDeviceControllerTime) {
        // The lookup also matches placeholder rows, so a day already covered by a no-data row is
        // updated in place rather than given a second row.
        FactDeviceControllerTime storedDeviceTime = getFactDeviceTimeAllowDummyData(factDeviceControllerTime.getAsfDeviceControllerStatusKey(), factDeviceControllerTime.getDateKey());
        // Clears the cached earliest date key before writing, because a row inserted for an
        // earlier day would leave the cached value stale.
        minDateKeyCache.remove(factDeviceControllerTime.getAsfDeviceControllerStatusKey());

        if (storedDeviceTime == null) {
            // Missing keys are filled in only on the insert path; updateDeviceFields receives the
            // object as it was passed.
            updateFactDeviceTime(factDeviceControllerTime);
            deviceControllerTimeDAO.insert(factDeviceControllerTime);
        } else {
            deviceControllerTimeDAO.updateDeviceFields(factDeviceControllerTime);
        }
    }

    /**
     * Fetches the current controller status when either the agent key or the branch key is null.
     * It then overwrites both keys together, so a caller-supplied branch key is replaced even if
     * only the agent key was missing.
     */
    private void updateFactDeviceTime(FactDeviceControllerTime factDeviceControllerTime) {
        if (factDeviceControllerTime.getAgentKey() == null || factDeviceControllerTime.getBranchKey() == null) {
            final AsfDeviceControllerStatus deviceCurrentStatus = deviceControllerCurrentStatusRepository.getCurrentDeviceControllerStatusById(factDeviceControllerTime.getAsfDeviceControllerStatusKey());
            factDeviceControllerTime.setBranchKey(deviceCurrentStatus.getBranchKey());
            factDeviceControllerTime.setAgentKey(deviceCurrentStatus.getAgentKey());
        }
    }

    /**
     * Puts the arguments in date-key-first order for the DAO lookup, which by its name also
     * returns empty rows.
     */
    private FactDeviceControllerTime getFactDeviceTimeAllowDummyData(Long asfDeviceControllerStatusKey, Integer dateKey) {
        return deviceControllerTimeDAO.getDeviceControllerTimeByDayAndAsfDeviceStatusKeyAllowEmptyRows(dateKey, asfDeviceControllerStatusKey);
    }

    /**
     * Inserts one placeholder row for the day, but only if no row exists for that status and date
     * key. Branch and agent must be non-null, since their getId is called.
     */
    public void addDummyDeviceTimeEntryForDeviceIfNotExists(Long currentDeviceControllerStatusKey, Long deviceControllerKey, Integer dateKey, DimBranch branch, DimAgent agent) {
        FactDeviceControllerTime storedDeviceTime = getFactDeviceTimeAllowDummyData(currentDeviceControllerStatusKey, dateKey);
        if (storedDeviceTime == null) {
            FactDeviceControllerTime newDeviceControllerTime = createDummyDeviceEventTime(currentDeviceControllerStatusKey, deviceControllerKey, dateKey, branch.getId(), agent.getId());
            newDeviceControllerTime.setConnectDuration(0);
            newDeviceControllerTime.setDisconnectDuration(0);
            newDeviceControllerTime.setNumDisconnects(0);
            deviceControllerTimeDAO.insert(newDeviceControllerTime);
        }
    }

    /**
     * Builds an unsaved placeholder row from the given keys, with noData 1, zero durations and
     * zero disconnects. The caller is responsible for inserting it.
     */
    private FactDeviceControllerTime createDummyDeviceEventTime(Long currentStatusId, Long deviceControllerKey, Integer dateKey, Long branchKey, Long agentKey) {
        final FactDeviceControllerTime factDeviceTime = new FactDeviceControllerTime();
        factDeviceTime.setAsfDeviceControllerStatusKey(currentStatusId);
        factDeviceTime.setDateKey(dateKey);
        factDeviceTime.setAgentKey(agentKey);
        factDeviceTime.setBranchKey(branchKey);
        factDeviceTime.setNoData(1);
        factDeviceTime.setConnectDuration(0);
        factDeviceTime.setDisconnectDuration(0);
        factDeviceTime.setNumDisconnects(0);
        factDeviceTime.setDeviceControllerKey(deviceControllerKey);
        return factDeviceTime;

    }

    /**
     * Checks the cache first, then the DAO. A null from the DAO is returned but not cached, so a
     * status without rows queries the DAO on every call.
     */
    public Integer getMinDateKeyForDeviceControllerCurrentStatus(Long asfDeviceControllerStatusKey) {
        Integer minDateKey = minDateKeyCache.get(asfDeviceControllerStatusKey);
        if (minDateKey != null) {
            return minDateKey;
        }
        minDateKey = deviceControllerTimeDAO.getMinDateKeyForDeviceCurrentStatus(asfDeviceControllerStatusKey);
        if (minDateKey != null) {
            minDateKeyCache.store(asfDeviceControllerStatusKey, minDateKey);
        }
        return minDateKey;
    }

    // Fills every day after the last known entry up to lastDateKey with a no-data row.
    public int addDummyDeviceTimeEntriesForAllDevices(int lastDateKey) {
        int generatedEntries = 0;
        // Visits only non-retired controllers, matching each one to its current status by origin
        // id.
        for (final DimDeviceController device : deviceControllerRepository.getAllNonRetiredDevices()) {
            final AsfDeviceControllerStatus currentStatus = deviceControllerCurrentStatusRepository.getCurrentDeviceControllerStatusByOriginId(device.getOriginId());
            if (currentStatus != null) {
                final Long currentStatusId = currentStatus.getId();
                // The maximum date key includes placeholder rows, so days filled by an earlier run
                // are not generated again.
                final Integer lastKnownDateKey = deviceControllerTimeDAO.getMaxDateKeyForDeviceCurrentStatusIncludeDummyData(currentStatusId);
                // A null maximum means the status has no rows at all, so there is no starting day
                // to fill from.
                if (lastKnownDateKey != null) {
                    // For example, if the last known day is D and lastDateKey is three days later,
                    // rows are inserted for D+1, D+2 and D+3. When the last known day equals or
                    // passes lastDateKey, nothing is inserted.
                    if (lastKnownDateKey < lastDateKey) {
                        MutableDateTime currentDateTime = DimUtils.initDateTimeFromDimDateKey(lastKnownDateKey);
                        // The loop depends on each call moving the shared MutableDateTime one day
                        // forward. The same object is passed again at the end of every pass, so
                        // dayKey advances until it passes lastDateKey.
                        Integer dayKey = DimUtils.getDimDateKeyForNextDay(currentDateTime);
                        while (dayKey <= lastDateKey) {
                            log.debug("Generating dummy {} entry, originId={}, lastDateKey={}", new Object[]{"psf_dc_times", currentStatus.getOriginId(), lastDateKey});
                            // The branch, agent and controller keys are taken from the current
                            // status, not from the dimension row.
                            final FactDeviceControllerTime newDeviceTime = createDummyDeviceEventTime(currentStatusId, currentStatus.getDeviceControllerKey(), dayKey, currentStatus.getBranchKey(), currentStatus.getAgentKey());
                            deviceControllerTimeDAO.insert(newDeviceTime);
                            generatedEntries++;
                            dayKey = DimUtils.getDimDateKeyForNextDay(currentDateTime);
                        }
                    } else {
                        log.debug("Skipping generation of {} entries, originId={}, lastKnownDateKey={}, lastDateKey={}", new Object[]{"psf_dc_times", currentStatus.getOriginId(), lastKnownDateKey, lastDateKey});
                    }
                } else {
                    log.info("Unable to bulk insert empty entries into {}, no entries exist for device with origin id {}, device not yet connected.", "psf_dc_times", currentStatus.getOriginId());
                }
            } else {
                log.warn("Unable to locate {} row for device with id {}", deviceControllerCurrentStatusRepository.getTableName(), device.getId());
            }
        }
        // Returns the count of rows inserted across all controllers, which is zero when every one
        // is already up to date.
        return generatedEntries;
    }

    /**
     * Package-private. Empties the whole earliest-date cache so that later reads go back to the
     * DAO.
     */
    void evictCache() {
        minDateKeyCache.clear();
    }

}
