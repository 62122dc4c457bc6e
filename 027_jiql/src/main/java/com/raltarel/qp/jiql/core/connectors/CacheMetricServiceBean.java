/*
 * Answers the cache metrics request by looking up the Ehcache manager named "qp" and passing it to
 * CacheMetricGenerator to build the statistics.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.jiql.core.util.CacheMetricGenerator;

import java.util.Map;

import net.sf.ehcache.CacheManager;

public class CacheMetricServiceBean implements CacheMetricService {

    public final static String JIQL_EHCACHE_NAME = "qp";

    @Override
    public Map<String, Map<String, Long>> cacheMetrics() {
        CacheManager cm = CacheManager.getCacheManager(JIQL_EHCACHE_NAME);
        return new CacheMetricGenerator(cm).getStatistics();
    }

}
