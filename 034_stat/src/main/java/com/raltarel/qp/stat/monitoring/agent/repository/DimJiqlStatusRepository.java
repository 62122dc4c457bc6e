/*
 * Resolves a JIQL status string to its stored row, reading through an in-memory cache to the DAO
 * and inserting when no row matches. getOrCreateStatus calls getStatus (cache first, then DB,
 * caching any hit), and on a miss hands over to the synchronized persist, which looks up again
 * before inserting. evictCache forces later lookups back to the DB.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.monitoring.agent.dao.DimJiqlStatusDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlStatus;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimJiqlStatusRepository {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final EntityCache<String, DimJiqlStatus> cache = new EntityCache<String, DimJiqlStatus>();
    private DimJiqlStatusDAO jiqlStatusDao;

    @Autowired
    public DimJiqlStatusRepository(DimJiqlStatusDAO statusDao) {
        jiqlStatusDao = statusDao;
    }

    public DimJiqlStatus getOrCreateStatus(DimJiqlStatus jiqlStatus) {
        DimJiqlStatus retStatus = getStatus(jiqlStatus.getStatus());
        if (retStatus == null) {
            retStatus = persist(jiqlStatus);
        } else {
            log.debug("Using cached value for jiql status: {}", jiqlStatus.getStatus());
        }
        return retStatus;
    }

    /**
     * Serializes all inserts on this repository. The second lookup picks up a row another caller
     * inserted after this caller's miss, so the same status is not inserted twice by this
     * instance.
     */
    private synchronized DimJiqlStatus persist(DimJiqlStatus jiqlStatus) {
        String status = jiqlStatus.getStatus();
        DimJiqlStatus persisted = getStatus(status);
        if (persisted == null) {
            persisted = jiqlStatusDao.insert(jiqlStatus);
            cache.store(status, persisted);
            log.debug("Created and cached entry for jiql status: {}", jiqlStatus);
        }
        return persisted;
    }

    public DimJiqlStatus getStatus(String status) {
        DimJiqlStatus retStatus = cache.get(status);

        if (retStatus == null) {
            log.debug("No cached jiql status found for [{}], checking DB", status);
            // Null results are not cached, so every lookup of a status without a row goes to the
            // DB.
            retStatus = jiqlStatusDao.getSingleResult(new Object[]{status});
            if (retStatus == null) {
                log.debug("No jiql status found for: {}", status);
            } else {
                cache.store(retStatus.getStatus(), retStatus);
            }
        } else {
            log.debug("Found jiql status [{}] in cache.", status);
        }

        return retStatus;
    }

    public void evictCache() {
        cache.clear();
    }
}
