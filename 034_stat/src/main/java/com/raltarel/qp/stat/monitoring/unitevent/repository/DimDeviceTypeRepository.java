/*
 * Finds device-type dimension rows by name, reading first from a per-instance cache and then from
 * the DAO, and inserts a row only when both miss. getOrCreateDeviceType calls the synchronized
 * persist only after getDeviceType returns null. persist checks again under the lock so that
 * callers racing on one new name insert it once per instance.
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.monitoring.unitevent.dao.DimDeviceTypeDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceType;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimDeviceTypeRepository {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final EntityCache<String, DimDeviceType> cache = new EntityCache<>();
    private DimDeviceTypeDAO deviceTypeDAO;

    @Autowired
    public DimDeviceTypeRepository(DimDeviceTypeDAO deviceTypeDAO) {
        this.deviceTypeDAO = deviceTypeDAO;
    }

    public DimDeviceType getOrCreateDeviceType(DimDeviceType deviceType) {
        DimDeviceType retDeviceType = getDeviceType(deviceType.getName());
        if (retDeviceType == null) {
            retDeviceType = persist(deviceType);
        } else {
            log.debug("Using cached value for device type: {}", deviceType.getName());
        }
        return retDeviceType;
    }

    private synchronized DimDeviceType persist(DimDeviceType deviceType) {
        String deviceTypeName = deviceType.getName();
        // Second lookup under the lock; without it, two threads that both missed would each insert
        // the same name.
        DimDeviceType persisted = getDeviceType(deviceTypeName);
        if (persisted == null) {
            // The DAO's returned row is cached rather than the argument, so later callers get the
            // persisted instance.
            persisted = deviceTypeDAO.insert(deviceType);
            cache.store(deviceTypeName, persisted);
            log.debug("Created and cached entry for for device type: {}", deviceType);
        }
        return persisted;
    }

    public DimDeviceType getDeviceType(String deviceType) {
        DimDeviceType retDeviceType = cache.get(deviceType);

        if (retDeviceType == null) {
            log.debug("No cached device type found for [{}], checking DB", deviceType);
            // The name is the only query parameter. A miss yields null and leaves the cache
            // untouched.
            retDeviceType = deviceTypeDAO.getSingleResult(new Object[]{deviceType});
            if (retDeviceType == null) {
                log.debug("No device type found for: {}", deviceType);
            } else {
                cache.store(retDeviceType.getName(), retDeviceType);
            }
        } else {
            log.debug("Found device type [{}] in cache.", deviceType);
        }
        return retDeviceType;
    }

    /**
     * Empties the cache so the next lookups read current rows from the DAO.
     */
    public void evictCache() {
        cache.clear();
    }
}
