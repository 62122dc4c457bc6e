/*
 * Resolves a JIQL version string to its stored row through an in-memory cache backed by the DAO,
 * inserting it when it is absent. getOrCreateVersion validates its input, then calls
 * getJiqlVersion (cache, then DB, caching any hit). On a miss it calls the synchronized persist,
 * which looks up again before inserting and caching the inserted row under the version string.
 * evictCache clears the cache so the next lookups reload from the DB.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.monitoring.agent.dao.DimJiqlVersionDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlVersion;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimJiqlVersionRepository {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final EntityCache<String, DimJiqlVersion> cache = new EntityCache<String, DimJiqlVersion>();
    private DimJiqlVersionDAO jiqlVersionDao;

    @Autowired
    public DimJiqlVersionRepository(DimJiqlVersionDAO jiqlVersionDao) {
        this.jiqlVersionDao = jiqlVersionDao;
    }

    public DimJiqlVersion getOrCreateVersion(DimJiqlVersion jiqlVersion) {
        // Runs before any cache or DB access, so a null instance, or a version that is null, empty
        // or whitespace only such as "  ", throws IllegalArgumentException and nothing is read or
        // written.
        validateVersion(jiqlVersion);

        DimJiqlVersion retVersion = getJiqlVersion(jiqlVersion.getVersion());
        if (retVersion == null) {
            retVersion = persist(jiqlVersion);
        } else {
            log.debug("Using cached value for jiql version: {}", jiqlVersion.getVersion());
        }
        return retVersion;
    }

    /**
     * Synchronized on this repository, so concurrent misses for the same version insert one row.
     * The second caller finds the first caller's row in the repeated lookup.
     */
    private synchronized DimJiqlVersion persist(DimJiqlVersion jiqlVersion) {
        String version = jiqlVersion.getVersion();
        DimJiqlVersion persisted = getJiqlVersion(version);
        if (persisted == null) {
            persisted = jiqlVersionDao.insert(jiqlVersion);
            cache.store(version, persisted);
            log.debug("Created and cached entry for jiql version: {}", jiqlVersion);
        }
        return persisted;
    }

    public DimJiqlVersion getJiqlVersion(String version) {
        DimJiqlVersion retVersion = cache.get(version);

        if (retVersion == null) {
            log.debug("No cached jiql version found for [{}], checking DB", version);
            // A version that is not found is not cached, so it is looked up in the DB on each call
            // until inserted.
            retVersion = jiqlVersionDao.getSingleResult(new Object[]{version});
            if (retVersion == null) {
                log.debug("No jiql version found for: {}", version);
            } else {
                cache.store(retVersion.getVersion(), retVersion);
            }
        } else {
            log.debug("Found jiql version [{}] in cache.", version);
        }

        return retVersion;
    }

    private void validateVersion(DimJiqlVersion jiqlVersion) {
        if (jiqlVersion == null) {
            throw new IllegalArgumentException("jiql version instance must not be null");
        }

        // isBlank covers null, "" and strings made only of whitespace.
        if (StringUtils.isBlank(jiqlVersion.getVersion())) {
            throw new IllegalArgumentException("jiql version string must not be null or empty");
        }
    }

    public void evictCache() {
        cache.clear();
    }
}
