/*
 * Resolves a JIQL event type to its stored row by name, reading through an in-memory cache to the
 * DAO and inserting the row when none exists. getOrCreateEventType first calls getEventType, which
 * checks the cache, then the DB, and caches any hit. On a miss it enters the synchronized persist,
 * which repeats the lookup before inserting. evictCache empties the cache, so later lookups go
 * back to the DB.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.monitoring.agent.dao.DimJiqlEventTypeDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlEventType;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimJiqlEventTypeRepository {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final EntityCache<String, DimJiqlEventType> cache = new EntityCache<String, DimJiqlEventType>();
    private DimJiqlEventTypeDAO jiqlEventTypeDao;

    @Autowired
    public DimJiqlEventTypeRepository(DimJiqlEventTypeDAO jiqlEventTypeDao) {
        this.jiqlEventTypeDao = jiqlEventTypeDao;
    }

    public DimJiqlEventType getOrCreateEventType(DimJiqlEventType jiqlEventType) {
        DimJiqlEventType retEventType = getEventType(jiqlEventType.getName());
        if (retEventType == null) {
            retEventType = persist(jiqlEventType);
        } else {
            log.debug("Using cached value for jiql event type: {}", jiqlEventType.getName());
        }
        return retEventType;
    }

    /**
     * Locks this repository's monitor, so inserts for every name run one at a time. The repeated
     * lookup finds a row that another thread inserted between the caller's miss and taking the
     * lock, so each name is inserted once per repository instance.
     */
    private synchronized DimJiqlEventType persist(DimJiqlEventType jiqlEventType) {
        String jiqlEventTypeName = jiqlEventType.getName();
        DimJiqlEventType persisted = getEventType(jiqlEventTypeName);
        if (persisted == null) {
            persisted = jiqlEventTypeDao.insert(jiqlEventType);
            // Keyed by the requested name, which is the key that later getEventType calls look up.
            cache.store(jiqlEventTypeName, persisted);
            log.debug("Created and cached entry for jiql event type: {}", jiqlEventType);
        }
        return persisted;
    }

    public DimJiqlEventType getEventType(String eventType) {
        DimJiqlEventType retEventType = cache.get(eventType);

        if (retEventType == null) {
            log.debug("No cached jiql event type found for [{}], checking DB", eventType);
            // A miss here is not cached, so an unknown name queries the DB on every call until a
            // row for it is inserted.
            retEventType = jiqlEventTypeDao.getSingleResult(new Object[]{eventType});
            if (retEventType == null) {
                log.debug("No jiql event type found for: {}", eventType);
            } else {
                cache.store(retEventType.getName(), retEventType);
            }
        } else {
            log.debug("Found jiql event type [{}] in cache.", eventType);
        }

        return retEventType;
    }

    public void evictCache() {
        cache.clear();
    }
}
