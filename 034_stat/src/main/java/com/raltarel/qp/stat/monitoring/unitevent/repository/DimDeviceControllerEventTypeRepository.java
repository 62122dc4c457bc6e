/*
 * Resolves device event types by name to their stored records, creating a record when none exists.
 * A lookup checks an in-memory cache keyed by name, then asks the DAO. Only records that are found
 * or inserted are cached, so a name with no row queries the database again on every call. Creation
 * goes through a synchronized step that repeats the lookup before inserting.
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.monitoring.unitevent.dao.DimDeviceControllerEventTypeDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceControllerEventType;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimDeviceControllerEventTypeRepository {

	private final Logger log = LoggerFactory.getLogger(getClass());

    private final EntityCache<String, DimDeviceControllerEventType> cache = new EntityCache<>();

    private DimDeviceControllerEventTypeDAO deviceEventControllerTypeDao;
    
    @Autowired
    public DimDeviceControllerEventTypeRepository(DimDeviceControllerEventTypeDAO deviceEventControllerTypeDao) {
        this.deviceEventControllerTypeDao = deviceEventControllerTypeDao;
    }
    
    /**
     * This path takes no lock, so a call whose lookup succeeds never waits; only a miss reaches
     * the synchronized persist. The argument must be non-null because its name is read first.
     */
    public DimDeviceControllerEventType getOrCreateEventType(DimDeviceControllerEventType deviceControllerEventType) {
    	DimDeviceControllerEventType retDeviceEventType = getDeviceEventType(deviceControllerEventType.getName());
        if (retDeviceEventType == null) {
        	retDeviceEventType = persist(deviceControllerEventType);
        } else {
            log.debug("Using cached value for device event type: {}", deviceControllerEventType.getName());
        }
        return retDeviceEventType;
    }

    /**
     * The lock is this repository instance, and the lookup is repeated under it. If two threads
     * both miss the same name, the second finds the entry the first one cached and does not insert
     * a second row. The entity returned by the DAO is cached and returned, not the argument.
     */
    private synchronized DimDeviceControllerEventType persist(DimDeviceControllerEventType deviceControllerEventType) {
    	String eventTypeName = deviceControllerEventType.getName();
    	DimDeviceControllerEventType persisted = getDeviceEventType(eventTypeName);
        if (persisted == null) {
            persisted = deviceEventControllerTypeDao.insert(deviceControllerEventType);
            cache.store(eventTypeName, persisted);
            log.debug("Created and cached entry for device event type: {}", deviceControllerEventType);
        }

        return persisted;
    }

    public DimDeviceControllerEventType getDeviceEventType(String deviceEventType) {
    	DimDeviceControllerEventType retDeviceControllerEventType = cache.get(deviceEventType);
        if (retDeviceControllerEventType == null) {
            log.debug("No cached device event type found for [{}], checking DB", deviceEventType);
            // The name is the only query parameter; a null result means no matching row.
            retDeviceControllerEventType = deviceEventControllerTypeDao.getSingleResult(new Object[]{deviceEventType});
            if (retDeviceControllerEventType == null) {
                log.debug("No device event type found for: {}", deviceEventType);
            } else {
                // The cache key is taken from the stored entity's name rather than from the
                // argument.
                cache.store(retDeviceControllerEventType.getName(), retDeviceControllerEventType);
            }
        } else {
            log.debug("Found device event type [{}] in cache.", deviceEventType);
        }
        return retDeviceControllerEventType;
    }
    
    /**
     * After clearing, the next lookup of each name goes back to the DAO.
     */
    public void evictCache() {
        cache.clear();
    }
}
