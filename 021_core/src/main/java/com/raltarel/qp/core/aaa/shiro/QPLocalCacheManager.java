package com.raltarel.qp.core.aaa.shiro;

import java.util.HashMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns a {@code QPLocalCache} for all cache requests.
 */
public class QPLocalCacheManager implements CacheManager {

  // Constants
  private static final Logger log = LoggerFactory.getLogger(QPLocalCacheManager.class);

  /**
   * Hardcoded suffix of the AuthorizingRealm authorization cache name, used to look up that cache.
   * 
   * @see AuthorizingRealm.getAuthorizationCacheName(), AuthorizingRealm.getAuthorizationCache()
   */
  private static final String AUTHORIZATION_CACHE_KEY_SUFFIX = ".authorizationCache";

  /**
   * Map to hold the caches. There is an implicit assumption here that only one instance of the cache manager is used.
   */
  private static HashMap<String, QPLocalCache> cacheMap = new HashMap<String, QPLocalCache>();

  /**
   * @see org.apache.shiro.cache.CacheManager#getCache(java.lang.String)
   */
  public <K, V> Cache<K, V> getCache(String name) throws CacheException {

    // The map is static, so every manager instance shares it. A name that was requested before
    // gets back that same cache.
    QPLocalCache cache = cacheMap.get(name);

    // Initialize and add the cache
    if (cache == null) {
      cache = new QPLocalCache();
      cacheMap.put(name, cache);
    }

    return cache;
  }

  /**
   * Convenience method for clearing the authorization cache for this realm.
   * 
   */
  public static void clearAuthorizationCache() {
    // This builds "org.apache.shiro.realm.AuthorizingRealm.authorizationCache" and clears only a
    // cache requested under exactly that name. Otherwise it does nothing.
    String authorizationCacheName = AuthorizingRealm.class.getName() + AUTHORIZATION_CACHE_KEY_SUFFIX;
    QPLocalCache cache = cacheMap.get(authorizationCacheName);
    if (cache != null) {
      cache.clear();
      if (log.isDebugEnabled()) {
        log.debug("Cleared authorizationCache");
      }
    }
  }
}
