/*
 * Wraps one Ehcache cache, converting between QPCacheElement and Ehcache's Element on get and put,
 * and keeps the manager so that dispose can remove the cache by its name.
 */
package com.raltarel.qp.cache;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * A named in-memory cache, kept by the Ehcache cache manager of the process.
 */
public class QPCache {

    private final CacheManager cacheManager;

    private final Cache cache;

    QPCache(CacheManager cacheManager, Cache cache) {
        this.cacheManager = cacheManager;
        this.cache = cache;
    }

    /**
     * The element under the key, or null.
     */
    public QPCacheElement get(Object key) {
        // Each hit yields a new wrapper object around the stored key and value.
        Element element = cache.get(key);
        return element != null ? new QPCacheElement(element) : null;
    }

    public void put(QPCacheElement element) {
        cache.put(element.toElement());
    }

    public boolean isKeyInCache(Object key) {
        return cache.isKeyInCache(key);
    }

    public boolean remove(Object key) {
        return cache.remove(key);
    }

    public void removeAll() {
        cache.removeAll();
    }

    public List<Object> getKeys() {
        return cache.getKeys();
    }

    /**
     * Drops the cache with its content; QPCacheFactory then makes a new one for the name.
     */
    public void dispose() {
        // This object still refers to the removed cache afterwards, so callers should ask the
        // factory again instead of reusing it.
        cacheManager.removeCache(cache.getName());
    }
}
