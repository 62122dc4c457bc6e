/*
 * Builds a snapshot of Ehcache counters. getStatistics walks every cache the manager names and
 * copies seven counters into new maps, so callers get values fixed at call time rather than live
 * statistics objects.
 */
package com.raltarel.qp.jiql.core.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Statistics;

/**
 * Collects the counters of every cache of one Ehcache manager, keyed by cache name.
 */
public class CacheMetricGenerator {

    private final CacheManager cacheManager;

    public CacheMetricGenerator(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Empty when there is no manager.
     */
    public Map<String, Map<String, Long>> getStatistics() {
        // A TreeMap returns the caches ordered by name, so "branches" comes before "users".
        Map<String, Map<String, Long>> result = new TreeMap<String, Map<String, Long>>();
        if (cacheManager == null) {
            return result;
        }
        // A name whose getEhcache lookup returns null is skipped, and the rest of the snapshot is
        // still built.
        for (String name : cacheManager.getCacheNames()) {
            Ehcache cache = cacheManager.getEhcache(name);
            if (cache == null) {
                continue;
            }
            Statistics statistics = cache.getStatistics();
            // LinkedHashMap keeps the metrics in insertion order, from size first to evictionCount
            // last.
            Map<String, Long> metrics = new LinkedHashMap<String, Long>();
            metrics.put("size", (long) cache.getSize());
            metrics.put("objectCount", statistics.getObjectCount());
            metrics.put("cacheHits", statistics.getCacheHits());
            metrics.put("cacheMisses", statistics.getCacheMisses());
            metrics.put("inMemoryHits", statistics.getInMemoryHits());
            metrics.put("inMemoryMisses", statistics.getInMemoryMisses());
            metrics.put("evictionCount", statistics.getEvictionCount());
            result.put(name, metrics);
        }
        return result;
    }
}
