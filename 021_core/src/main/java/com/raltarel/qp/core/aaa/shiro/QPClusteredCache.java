/*
 * Backs a Shiro cache with a Hazelcast map, plus a lazily created local ConcurrentHashMap for
 * values that the clustered put rejects. put tries the clustered map first and stores locally only
 * when that throws. get and values also consult the local map while it exists. clear discards the
 * local map, and so does remove once the map is empty, so a non-null nonSerializable marks that
 * local entries may exist.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;

public class QPClusteredCache<K, V> implements Cache<K, V> {
    private Map<K, V> nonSerializable;
    private IMap cache;

    QPClusteredCache(IMap map) {
        cache = map;
    }
    
    @Override
    public V get(K k)
            throws CacheException {
        if(nonSerializable != null) {
            V v = (V)getLocalCache().get(k);
            if(v != null) return v;
        }
        return (V)cache.get(k);
    }

    @Override
    public V put(K k, V v)
            throws CacheException {
        try {
        V old = (V)cache.put(k, v);
        // After a successful clustered put, any older local copy is dropped, because get checks
        // the local map first and would otherwise return the stale copy.
        if(nonSerializable != null) getLocalCache().remove(k);
        return old;
        } catch (Exception nse) {
            // Values the clustered map cannot store are kept locally
            return (V)getLocalCache().put(k,v);
        }
    }

    @Override
    public V remove(K k)
            throws CacheException {
        V v = (V)cache.remove(k);
        if(nonSerializable != null) {
            v = (V)getLocalCache().remove(k);
            if(getLocalCache().size() == 0) nonSerializable = null;
        }
        return v;
    }

    @Override
    public void clear()
            throws CacheException {
        cache.clear();
        if(nonSerializable != null) {
            nonSerializable.clear();
            nonSerializable = null;
        }
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public Set<K> keys() {
        return cache.keySet();
    }

    @Override
    public Collection<V> values() {
        Collection<V> vs = new ArrayList<>(cache.values());
        if(nonSerializable != null) {
            vs.addAll(getLocalCache().values());
        }
        return vs;
    }

    private Map getLocalCache() {
        if(nonSerializable == null) {
            nonSerializable = new ConcurrentHashMap<>();
        }
        return nonSerializable;
    }
    
}
