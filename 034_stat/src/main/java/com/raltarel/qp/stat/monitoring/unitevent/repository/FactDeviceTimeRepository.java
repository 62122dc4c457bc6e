/*
 * Maintains one daily time fact row per device status key and date key in psf_device_times.
 * storeTimeForDevice updates the day's row if one exists, including a placeholder row. Otherwise
 * it inserts a new row after filling the unit, branch and agent keys from the current status.
 * Placeholder rows with noData 1 and zeroed durations and disconnect counts are added for a single
 * day, or in bulk for every non-retired device up to a target date key. An earliest-date-key cache
 * per status serves getMinDateKeyForDeviceCurrentStatus and is invalidated on each store or by
 * evictCache.
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.unitevent.dao.FactDeviceTimeDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.AsfDeviceStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDevice;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnit;
import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceTime;
import com.raltarel.qp.stat.shared.repository.EntityCache;
import com.raltarel.qp.stat.util.DimUtils;

import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FactDeviceTimeRepository {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private FactDeviceTimeDAO deviceTimeDAO;
    /**
     * Maps a status key to its earliest date key. Absent results are never stored, and a key's
     * entry is removed each time a row is stored for it.
     */
    private EntityCache<Long, Integer> minDateKeyCache = new EntityCache<>();

    private DimDeviceRepository deviceRepository;
    private AsfDeviceStatusRepository asfDeviceStatusRepository;

    @Autowired
    public void setFactDeviceTimeDAO(FactDeviceTimeDAO agentTimeDAO) {
        this.deviceTimeDAO = agentTimeDAO;
    }

    @Autowired
    public void setDeviceRepository(DimDeviceRepository deviceRepository) {
        this.deviceRepository = deviceRepository;
    }

    @Autowired
    public void setAsfDeviceStatusRepository(AsfDeviceStatusRepository asfDeviceStatusRepository) {
        this.asfDeviceStatusRepository = asfDeviceStatusRepository;
    }

    public void storeTimeForDevice(FactDeviceTime factDeviceTime) {
        // The lookup also returns placeholder rows, so a real measurement for a day already filled
        // with a no-data row overwrites that row instead of duplicating it.
        FactDeviceTime storedDeviceTime = getFactDeviceTimeAllowDummyData(factDeviceTime.getAsfDeviceStatusKey(), factDeviceTime.getDateKey());
        // Invalidates the cached earliest date key before the write, since inserting an earlier
        // day would make the cached value wrong.
        minDateKeyCache.remove(factDeviceTime.getAsfDeviceStatusKey());

        if (storedDeviceTime == null) {
            // Keys are completed only when inserting; the update path passes the object to
            // updateDeviceFields untouched.
            updateFactDeviceTime(factDeviceTime);
            deviceTimeDAO.insert(factDeviceTime);
        } else {
            deviceTimeDAO.updateDeviceFields(factDeviceTime);
        }
    }

    /**
     * A single null among the agent, unit and branch keys triggers a current-status lookup. All
     * three keys are then overwritten together, replacing any the caller did supply.
     */
    private void updateFactDeviceTime(FactDeviceTime factDeviceTime) {
        if (factDeviceTime.getAgentKey() == null || factDeviceTime.getUnitKey() == null || factDeviceTime.getBranchKey() == null) {
            final AsfDeviceStatus deviceCurrentStatus = asfDeviceStatusRepository.getCurrentDeviceStatusById(factDeviceTime.getAsfDeviceStatusKey());
            factDeviceTime.setUnitKey(deviceCurrentStatus.getUnitKey());
            factDeviceTime.setBranchKey(deviceCurrentStatus.getBranchKey());
            factDeviceTime.setAgentKey(deviceCurrentStatus.getAgentKey());
        }
    }

    /**
     * Reorders the arguments to the date-key-first form that the DAO lookup takes; by its name,
     * that lookup includes empty rows.
     */
    private FactDeviceTime getFactDeviceTimeAllowDummyData(Long asfDeviceStatusKey, Integer dateKey) {
        return deviceTimeDAO.getDeviceTimeByDayAndAsfDeviceStatusKeyAllowEmptyRows(dateKey, asfDeviceStatusKey);
    }

    /**
     * Inserts a placeholder row for one day only when the status has no row for it yet. Branch,
     * unit and agent must all be non-null because their getId is read.
     */
    public void addDummyDeviceTimeEntryForDeviceIfNotExists(Long deviceId, Long currentDeviceStatusKey, Integer dateKey, DimBranch branch, DimUnit unit, DimAgent agent) {
        FactDeviceTime storedDeviceTime = getFactDeviceTimeAllowDummyData(currentDeviceStatusKey, dateKey);
        if (storedDeviceTime == null) {
            FactDeviceTime newDeviceTime = createDummyDeviceEventTime(deviceId, currentDeviceStatusKey, dateKey, branch.getId(), unit.getId(), agent.getId());
            newDeviceTime.setDeviceConnectDuration(0);
            newDeviceTime.setDeviceDisconnectDuration(0);
            newDeviceTime.setDeviceNumDisconnects(0);
            deviceTimeDAO.insert(newDeviceTime);
        }
    }

    /**
     * Builds an unsaved placeholder row from the given keys, with noData 1 and all durations and
     * disconnects at zero. The caller decides whether to insert it.
     */
    private FactDeviceTime createDummyDeviceEventTime(Long deviceId, Long currentStatusId, Integer dateKey, Long branchKey, Long unitKey, Long agentKey) {
        final FactDeviceTime factDeviceTime = new FactDeviceTime();
        factDeviceTime.setDeviceKey(deviceId);
        factDeviceTime.setAsfDeviceStatusKey(currentStatusId);
        factDeviceTime.setDateKey(dateKey);
        factDeviceTime.setAgentKey(agentKey);
        factDeviceTime.setBranchKey(branchKey);
        factDeviceTime.setUnitKey(unitKey);
        factDeviceTime.setNoData(1);
        factDeviceTime.setDeviceConnectDuration(0);
        factDeviceTime.setDeviceDisconnectDuration(0);
        factDeviceTime.setDeviceNumDisconnects(0);
        return factDeviceTime;
    }

    /**
     * Serves from the cache when possible, otherwise asks the DAO. A null result is passed back
     * uncached, so repeated calls for a status without rows keep hitting the DAO.
     */
    public Integer getMinDateKeyForDeviceCurrentStatus(Long asfDeviceStatusKey) {
        Integer minDateKey = minDateKeyCache.get(asfDeviceStatusKey);
        if (minDateKey != null) {
            return minDateKey;
        }
        minDateKey = deviceTimeDAO.getMinDateKeyForDeviceCurrentStatus(asfDeviceStatusKey);
        if (minDateKey != null) {
            minDateKeyCache.store(asfDeviceStatusKey, minDateKey);
        }
        return minDateKey;
    }

    // Fills every day after the last known entry up to lastDateKey with a no-data row.
    public int addDummyDeviceTimeEntriesForAllDevices(int lastDateKey) {
        int generatedEntries = 0;
        for (final DimDevice device : deviceRepository.getAllNonRetiredDevices()) {
            // Devices are matched to their current status by origin id. A device without a current
            // status is logged as a warning and skipped.
            final AsfDeviceStatus currentStatus = asfDeviceStatusRepository.getCurrentDeviceStatusByOriginId(device.getOriginId());
            if (currentStatus != null) {
                final Long currentStatusId = currentStatus.getId();
                // This maximum counts placeholder rows, so a second run up to the same lastDateKey
                // inserts nothing.
                final Integer lastKnownDateKey = deviceTimeDAO.getMaxDateKeyForDeviceCurrentStatusIncludeDummyData(currentStatusId);
                // A null here means the status has never had a row, so there is no day to continue
                // from.
                if (lastKnownDateKey != null) {
                    // Example: last known day D and lastDateKey two days later give rows for D+1
                    // and D+2. An equal or later last known day only logs a skip.
                    if (lastKnownDateKey < lastDateKey) {
                        MutableDateTime currentDateTime = DimUtils.initDateTimeFromDimDateKey(lastKnownDateKey);
                        // Each call is expected to advance the shared MutableDateTime by one day.
                        // The loop passes the same object again at its end, which is how dayKey
                        // moves toward lastDateKey.
                        Integer dayKey = DimUtils.getDimDateKeyForNextDay(currentDateTime);
                        while (dayKey <= lastDateKey) {
                            if (log.isDebugEnabled()) {
                                log.debug("Generating dummy psf_device_times entry, originId={}, lastDateKey={}", currentStatus.getOriginId(), lastDateKey);
                            }
                            // The device key and unit key come from the device dimension row,
                            // while the branch and agent keys come from the current status.
                            final FactDeviceTime newDeviceTime = createDummyDeviceEventTime(device.getId(), currentStatusId, dayKey, currentStatus.getBranchKey(), device.getUnitKey(), currentStatus.getAgentKey());
                            deviceTimeDAO.insert(newDeviceTime);
                            generatedEntries++;
                            dayKey = DimUtils.getDimDateKeyForNextDay(currentDateTime);
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Skipping generation of psf_device_times entries, originId={}, lastKnownDateKey={}, lastDateKey={}", currentStatus.getOriginId(), lastKnownDateKey, lastDateKey);
                        }
                    }
                } else {
                    log.info("Unable to bulk insert empty entries into psf_device_times, no entries exist for device with origin id {}, device not yet connected.", currentStatus.getOriginId());
                }
            } else {
                log.warn("Unable to locate psf_device_times row for device with id {}", device.getId());
            }
        }
        // Returns the number of rows inserted over all devices.
        return generatedEntries;
    }

    /**
     * Public, and empties every cached earliest date key so that the next reads query the DAO
     * again.
     */
    public void evictCache() {
        minDateKeyCache.clear();
    }
}
