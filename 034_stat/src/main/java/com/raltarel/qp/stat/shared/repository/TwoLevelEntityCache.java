/*
 * Keeps entities in two levels: a Long first-level key selects an inner EntityCache, which maps
 * the second-level key to the value. Inner caches are made on the first store for a key and kept
 * afterwards; reads on an unknown first-level key return null instead of creating one.
 */
package com.raltarel.qp.stat.shared.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TwoLevelEntityCache<K, V> {

    private Map<Long, EntityCache<K, V>> cache = new ConcurrentHashMap<Long, EntityCache<K, V>>();

    /**
     * Returns the inner cache that got the value, so the caller can use it directly; a new inner
     * cache goes into the outer map only after it holds its first entry.
     */
    public EntityCache<K, V> store(Long firstLevelKey, K secondLevelKey, V value) {
        EntityCache<K, V> entryForKey = cache.get(firstLevelKey);
        if (entryForKey == null) {
            entryForKey = new EntityCache<K, V>();
            entryForKey.store(secondLevelKey, value);
            cache.put(firstLevelKey, entryForKey);
        } else {
            entryForKey.store(secondLevelKey, value);
        }
        return entryForKey;
    }

    public EntityCache<K, V> get(Long firstLevelKey) {
        return cache.get(firstLevelKey);
    }

    public V get(Long firstLevelKey, K secondLevelKey) {
        EntityCache<K, V> entryForKey = cache.get(firstLevelKey);
        if (entryForKey != null) {
            return entryForKey.get(secondLevelKey);
        }
        return null;
    }

    public void remove(Long firstLevelKey, K secondLevelKey) {

        EntityCache<K, V> entryForKey = cache.get(firstLevelKey);
        if (entryForKey != null) {
            entryForKey.remove(secondLevelKey);
        }
    }

    public void clear(Long firstLevelKey) {
        EntityCache<K, V> level2Cache = cache.get(firstLevelKey);
        if (level2Cache != null) {
            level2Cache.clear();
        }
    }

    public void clear() {
        cache.clear();
    }

}
