/*
 * Holds lists of public event units keyed by branch id in a static concurrent map, so every
 * instance reads and writes the same entries. The map rejects null keys and values, and get
 * returns null for a branch not yet cached.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static cache of the public event units, kept per branch id.
 *
 */
public class PublicEventUnitCache {

    static Map<Integer, List<UnitJpa>> publicEventUnitCache = new ConcurrentHashMap<Integer, List<UnitJpa>>();

    public List<UnitJpa> get(Integer branchId) {
        return publicEventUnitCache.get(branchId);
    }

    public void put(Integer branchId, List<UnitJpa> units) {
        publicEventUnitCache.put(branchId, units);
    }

    public void remove(Integer branchId) {
        publicEventUnitCache.remove(branchId);
    }

    public void clear() {
        publicEventUnitCache.clear();
    }

    public int size() {
        return publicEventUnitCache.size();
    }
}
