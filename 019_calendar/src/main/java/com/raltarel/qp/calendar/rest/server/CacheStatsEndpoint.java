/*
 * Reports statistics for a fixed set of Ehcache caches held by the cache manager named "qp" and
 * returns them as JSON, mapping each report key to a map of counters built by buildCacheResult.
 * The endpoint is a plain component with no request scope and no injected state, so every call
 * reads the caches afresh.
 */
package com.raltarel.qp.calendar.rest.server;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.statistics.LiveCacheStatistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/cachestatistics")
public class CacheStatsEndpoint {

    private static final Logger log = LoggerFactory.getLogger(CacheStatsEndpoint.class);

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response cacheStats() {
        try {
            // LinkedHashMap keeps the caches in the order they are put below, so the JSON keys
            // appear in that order.
            Map<String, Map<String, Long>> result = new LinkedHashMap<>();
            // A missing manager or cache reaches buildCacheResult as null and fails there; the
            // catch below handles that like any other error.
            CacheManager cacheManager = CacheManager.getCacheManager("qp");

            result.put("appointmentCache", buildCacheResult(cacheManager.getCache("appointmentCache")));
            result.put("blockingAppointmentCache", buildCacheResult(cacheManager.getCache("blockingAppointmentCache")));
            result.put("branchCache", buildCacheResult(cacheManager.getCache("branchCache")));
            result.put("resourceCache", buildCacheResult(cacheManager.getCache("resourceCache")));
            // The report key differs from the cache name, so clients see "settingsCache" for the
            // DAO method cache.
            result.put("settingsCache", buildCacheResult(cacheManager.getCache("settingJpaDaoMethodCache")));
            result.put("appointmentProfileCache", buildCacheResult(cacheManager.getCache("appointmentProfileCache")));
            result.put("standardQueryCache", buildCacheResult(cacheManager.getCache("org.hibernate.cache.internal.StandardQueryCache")));
            result.put("customerCache", buildCacheResult(cacheManager.getCache("customerCache")));
            result.put("bulkCustomerCache", buildCacheResult(cacheManager.getCache("bulkCustomerCache")));

            return Response.ok(result).build();
        } catch (Exception e) {
            log.error("Error reading cache statistics: {}", e.getMessage());
            return Response.serverError().build();
        }
    }

    /**
     * Merges the sampled Statistics with the LiveCacheStatistics into one ordered map; two keys
     * contain spaces and must be read as written.
     */
    private Map<String, Long> buildCacheResult(Cache cache) {
        Statistics stats = cache.getStatistics();
        LiveCacheStatistics liveStats = cache.getLiveCacheStatistics();

        Map<String, Long> cacheData = new LinkedHashMap<>();
        cacheData.put("size", liveStats.getSize());
        cacheData.put("cacheHits", stats.getCacheHits());
        cacheData.put("cacheMisses", stats.getCacheMisses());
        cacheData.put("putCount", liveStats.getPutCount());
        cacheData.put("evictionCount", stats.getEvictionCount());
        cacheData.put("averageSearchTime", stats.getAverageSearchTime());
        cacheData.put("inMemoryHits", stats.getInMemoryHits());
        cacheData.put("inMemoryMisses", stats.getInMemoryMisses());
        cacheData.put("objectCount", stats.getObjectCount());
        cacheData.put("offHeapHits", stats.getOffHeapHits());
        cacheData.put("offHeapMisses", stats.getOffHeapMisses());
        cacheData.put("onDiskHits", stats.getOnDiskHits());
        cacheData.put("onDiskMisses", stats.getOnDiskMisses());
        cacheData.put("searchesPerSecond", stats.getSearchesPerSecond());
        cacheData.put("expiredCount", liveStats.getExpiredCount());
        cacheData.put("local heap size", liveStats.getLocalHeapSize());
        cacheData.put("local off-heap size", liveStats.getLocalOffHeapSize());
        cacheData.put("removedCount", liveStats.getRemovedCount());
        cacheData.put("updateCount", liveStats.getUpdateCount());
        // Integer division truncates: 2,499,999 ns becomes 2 ms, and any time under 1 ms shows as
        // 0.
        cacheData.put("maxGetTimeMillis", (liveStats.getMaxGetTimeNanos() / 1000000));

        return cacheData;
    }
}
