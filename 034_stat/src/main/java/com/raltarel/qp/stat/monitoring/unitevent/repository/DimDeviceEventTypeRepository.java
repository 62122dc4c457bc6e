/*
 * Resolves device event types by name to their stored records, inserting a new record when the
 * name is unknown. Lookups check a name-keyed cache first, then the DAO, and cache only the
 * records they find. Creation runs under the instance lock and repeats the lookup first, so
 * concurrent callers share a single insert.
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.monitoring.unitevent.dao.DimDeviceEventTypeDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceEventType;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimDeviceEventTypeRepository {

	private final Logger log = LoggerFactory.getLogger(getClass());

    private final EntityCache<String, DimDeviceEventType> cache = new EntityCache<>();

    private DimDeviceEventTypeDAO deviceEventTypeDao;
    
    @Autowired
    public DimDeviceEventTypeRepository(DimDeviceEventTypeDAO deviceEventTypeDao) {
        this.deviceEventTypeDao = deviceEventTypeDao;
    }
    
    /**
     * The argument must be non-null. An existing record is returned without locking, and only an
     * unknown name goes on to persist.
     */
    public DimDeviceEventType getOrCreateEventType(DimDeviceEventType deviceEventType) {
    	DimDeviceEventType retDeviceEventType = getDeviceEventType(deviceEventType.getName());
        if (retDeviceEventType == null) {
        	retDeviceEventType = persist(deviceEventType);
        } else {
            log.debug("Using cached value for device event type: {}", deviceEventType.getName());
        }
        return retDeviceEventType;
    }

    /**
     * Repeating the lookup while holding the lock means a thread that waited here reuses the row
     * the previous holder inserted. The DAO's returned entity is what gets cached.
     */
    private synchronized DimDeviceEventType persist(DimDeviceEventType deviceEventType) {
    	String deviceEventTypeName = deviceEventType.getName();
    	DimDeviceEventType persisted = getDeviceEventType(deviceEventTypeName);
        if (persisted == null) {
            persisted = deviceEventTypeDao.insert(deviceEventType);
            cache.store(deviceEventTypeName, persisted);
            log.debug("Created and cached entry for device event type: {}", deviceEventType);
        }

        return persisted;
    }

    public DimDeviceEventType getDeviceEventType(String deviceEventType) {
    	DimDeviceEventType retDeviceEventType = cache.get(deviceEventType);
        if (retDeviceEventType == null) {
            log.debug("No cached device event type found for [{}], checking DB", deviceEventType);
            // Misses are not cached, so an unknown name reaches the database on each call until it
            // is inserted.
            retDeviceEventType = deviceEventTypeDao.getSingleResult(new Object[]{deviceEventType});
            if (retDeviceEventType == null) {
                log.debug("No device event type found for: {}", deviceEventType);
            } else {
                cache.store(retDeviceEventType.getName(), retDeviceEventType);
            }
        } else {
            log.debug("Found device event type [{}] in cache.", deviceEventType);
        }
        return retDeviceEventType;
    }
    
    public void evictCache() {
        cache.clear();
    }
}
