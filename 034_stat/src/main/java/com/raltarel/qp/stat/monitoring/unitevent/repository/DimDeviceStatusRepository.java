/*
 * Finds device-status dimension rows by status name, looking in a per-instance cache before the
 * DAO and inserting a row only when neither has it. getOrCreateDeviceStatus takes the synchronized
 * persist path only after getDeviceStatus returns null. getDeviceStatusName maps connection events
 * to DeviceStatus names, which serve as the lookup keys.
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.event.device.ConnectionEvent;
import com.raltarel.qp.stat.monitoring.unitevent.dao.DimDeviceStatusDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceStatus;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimDeviceStatusRepository {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final EntityCache<String, DimDeviceStatus> cache = new EntityCache<>();
    private DimDeviceStatusDAO dimDeviceStatusDAO;

    /**
     * Constant names double as the status strings used as lookup keys, e.g. CONFIGURED.name()
     * gives "CONFIGURED".
     */
    public enum DeviceStatus {
        CONNECTED, DISCONNECTED, CONFIGURED, REMOVED
    }

    @Autowired
    public DimDeviceStatusRepository(DimDeviceStatusDAO dimDeviceStatusDAO) {
        this.dimDeviceStatusDAO = dimDeviceStatusDAO;
    }

    public DimDeviceStatus getOrCreateDeviceStatus(DimDeviceStatus status) {
        DimDeviceStatus retStatus = getDeviceStatus(status.getStatus());
        if (retStatus == null) {
            retStatus = persist(status);
        } else {
            log.debug("Using cached value for device status: {}", status.getStatus());
        }
        return retStatus;
    }

    private synchronized DimDeviceStatus persist(DimDeviceStatus status) {
        String statusName = status.getStatus();
        // Repeats the lookup under the lock, so a thread that waited while another inserted the
        // same name finds it cached and skips a second insert.
        DimDeviceStatus persisted = getDeviceStatus(statusName);
        if (persisted == null) {
            persisted = dimDeviceStatusDAO.insert(status);
            cache.store(statusName, persisted);
            log.debug("Created and cached entry for device status: {}", status);
        }
        return persisted;
    }

    public DimDeviceStatus getDeviceStatus(String status) {
        DimDeviceStatus remStatus = cache.get(status);

        if (remStatus == null) {
            log.debug("No cached status found for [{}], checking DB", status);
            // A DB miss returns null and is not cached, so each later call for that name queries
            // again.
            remStatus = dimDeviceStatusDAO.getSingleResult(new Object[]{status});
            if (remStatus == null) {
                log.debug("No status found for: {}", status);
            } else {
                cache.store(remStatus.getStatus(), remStatus);
            }
        } else {
            log.debug("Found status [{}] in cache.", status);
        }
        return remStatus;
    }

    public String getConfiguredStatusName() {
        return DeviceStatus.CONFIGURED.name();
    }

    public String getRemovedStatusName() {
        return DeviceStatus.REMOVED.name();
    }

    public String getDeviceStatusName(ConnectionEvent deviceEvent) {
        // Switches on the event type's constant name: CONNECT gives "CONNECTED", DISCONNECT gives
        // "DISCONNECTED", and any other type gives null.
        switch (deviceEvent.getEventType().name()) {
        case "CONNECT":
            return DeviceStatus.CONNECTED.name();
        case "DISCONNECT":
            return DeviceStatus.DISCONNECTED.name();
        default:
            return null;
        }
    }

    /**
     * Later lookups go back to the DAO and fill the cache again.
     */
    protected void evictCache() {
        cache.clear();
    }

}
