/*
 * Holds Shiro cache entries in a thread-safe map with no expiry or size limit; each instance owns
 * its own map, made in the constructor, and every Cache method passes straight through to it.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;

/**
 * Simple in-memory cache backed by a {@code ConcurrentHashMap}.
 */
public class QPLocalCache implements Cache {

  private ConcurrentHashMap cache;

  public QPLocalCache() {
    cache = new ConcurrentHashMap();
  }

  /**
   * @see org.apache.shiro.cache.Cache#get(java.lang.Object)
   */
  @SuppressWarnings("unchecked")
  public Object get(Object key) throws CacheException {
    return cache.get(key);
  }

  /**
   * @see org.apache.shiro.cache.Cache#put(java.lang.Object, java.lang.Object)
   */
  @SuppressWarnings("unchecked")
  public Object put(Object key, Object value) throws CacheException {
    // Returns the value the key held before, or null if it had none; a null key or value throws
    // NullPointerException, since ConcurrentHashMap rejects both.
    return cache.put(key, value);
  }

  /**
   * @see org.apache.shiro.cache.Cache#remove(java.lang.Object)
   */
  public Object remove(Object key) throws CacheException {
    return cache.remove(key);
  }

  /**
   * @see org.apache.shiro.cache.Cache#clear()
   */
  public void clear() throws CacheException {
    cache.clear();
  }

  /**
   * @see org.apache.shiro.cache.Cache#size()
   */
  public int size() {
    return cache.size();
  }

  /**
   * @see org.apache.shiro.cache.Cache#keys()
   */
  @SuppressWarnings("unchecked")
  public Set keys() {
    // The cast binds the call to the Set-returning keySet signature; the result is a live view of
    // the map, so later puts and removes show through it.
    return ((AbstractMap) cache).keySet();
  }

  /**
   * @see org.apache.shiro.cache.Cache#values()
   */
  @SuppressWarnings("unchecked")
  public Collection values() {
    return cache.values();
  }

}
