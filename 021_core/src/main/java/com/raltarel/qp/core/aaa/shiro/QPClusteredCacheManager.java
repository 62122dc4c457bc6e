/*
 * Supplies Shiro caches backed by Hazelcast: each getCache call wraps the distributed map of that
 * name in a new QPClusteredCache, so caches with the same name share their entries.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.IMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.util.Destroyable;

public class QPClusteredCacheManager implements CacheManager, Destroyable {

    @Override
    public <K, V> Cache<K, V> getCache(String cacheName) throws CacheException {
        IMap map = Hazelcast.getMap(cacheName);
        return new QPClusteredCache<K,V>(map);
    }

    @Override
    public void destroy() throws Exception {
        // Shuts down every Hazelcast instance in the JVM.
        Hazelcast.shutdownAll();
    }
    
}
