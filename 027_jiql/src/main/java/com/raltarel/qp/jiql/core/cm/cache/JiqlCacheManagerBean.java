/*
 * Clears two Spring caches in full when a reset is requested and logs at debug level; the branch
 * id plays no part.
 */
package com.raltarel.qp.jiql.core.cm.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;

public class JiqlCacheManagerBean implements JiqlCacheManager {
    private final static Logger log = LoggerFactory.getLogger(JiqlCacheManagerBean.class);

    /**
     * The eviction comes from these annotations, not from the method body, and allEntries removes
     * every key rather than one tied to branchId.
     */
    @Override
    @Caching(evict = {@CacheEvict(value = "serviceDaoMethodCache", allEntries = true),
            @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)})
    public void resetSpringCaches(Integer branchId) {
        if (log.isDebugEnabled()){
            log.debug("Caches evicted by request during publish or reset");
        }
    }
}
