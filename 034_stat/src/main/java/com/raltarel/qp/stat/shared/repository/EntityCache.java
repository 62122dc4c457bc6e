package com.raltarel.qp.stat.shared.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EntityCache is used to hold entities in memory by key. This is used
 * to avoid having to do extra queries to the database when we are working on
 * the Dim rows.
 * <p/>
 * In order to use this class properly the caller must (when appropriate) flush
 * the contents of the cache.
 * 
 * @param <S>
 *            the key
 * 
 * @param <T>
 *            the entity
 */
public class EntityCache<S, T> {
    private static final Logger log = LoggerFactory.getLogger(EntityCache.class);

    /**
     * ConcurrentHashMap rejects null keys and values, so store, get and remove throw
     * NullPointerException for a null key.
     */
    private Map<S, T> cache;

    /**
     * ctor.
     */
    public EntityCache() {
        super();
        this.cache = new ConcurrentHashMap<S, T>();
    }

    /**
     * Stores the object so it can be found later.
     * 
     * @param key
     *            of the cached item
     * @param newObj
     *            is an entity from the database
     */
    public void store(S key, T newObj) {
        // An existing entry for the key is replaced, with only a debug log. The last store wins.
        final T oldObj = cache.put(key, newObj);
        if (oldObj != null) {
            log.debug("Cache object {} replaced with {} for key: {}", oldObj, newObj, key);
        }
    }

    /**
     * Retrieve an object from the cache by key.
     * 
     * @param key
     *            to find the item
     * @return the cached object
     */
    public T get(S key) {
        return cache.get(key);
    }

    /**
     * Clear the cache and release any memory that it ate in the process of
     * hanging on to entity objects. If the cache is used again it will just get
     * repopulated from the database.
     */
    public void clear() {
        cache.clear();
    }

    /**
     * Remove specific value based on key.
     * 
     * @param key
     */
    public void remove(S key) {
        cache.remove(key);
    }

    /**
     * Return the number of items in the cache.
     * 
     * @return the size
     */
    public int getSize() {
        return cache.size();
    }

}
