/*
 * Uses the process-wide CacheManager singleton and adds a cache for an unknown name;
 * synchronization keeps two first calls for one name from both adding it.
 */
package com.raltarel.qp.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;

/**
 * Gives the cache of a name, making it on first use: in memory only, of unlimited size, with
 * entries that do not expire.
 */
public class QPCacheFactory {

    public static synchronized QPCache getCache(String name) {
        CacheManager manager = CacheManager.create();
        if (!manager.cacheExists(name)) {
            manager.addCache(new Cache(new CacheConfiguration(name, 0).eternal(true).overflowToDisk(false)
                    .diskPersistent(false)));
        }
        // Every call returns a new wrapper over the same shared cache.
        return new QPCache(manager, manager.getCache(name));
    }
}
