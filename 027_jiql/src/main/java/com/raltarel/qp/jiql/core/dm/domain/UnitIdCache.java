package com.raltarel.qp.jiql.core.dm.domain;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache keeping information on which branches and corresponding unitId's exist and what unitId's the unit identifiers(STRING) of the unit translates to
 */
public class UnitIdCache {

    /**
     * Static, so every UnitIdCache instance shares the same entries: branch id, then unit
     * identifier, then numeric unit id.
     */
    static Map<Integer, Map<String, Long>> unitNameToIdCache = new ConcurrentHashMap<Integer, Map<String, Long>>(1000);

    /**
     * @param branchId is the Branch id (1, 2...) to check for
     * @param unitId is the Pure unit identifier to check for
     * @return true if the unit identifier exists in the cache
     */
    public boolean contains(Integer branchId, String unitId) {
        Map<String, Long> branchMap = initializeAndGetBranchMap(branchId);
        return branchMap.containsKey(unitId);
    }

    /**
     * @param branchId is the branch id the unit belongs to
     * @param unitId is the unit identifier to retrieve the id for
     * @return the id associated to the Branch id and unit identifier in the cache, or null if no item was found
     */
    public Long getUnitId(Integer branchId, String unitId) {
        Map<String, Long> branchMap = initializeAndGetBranchMap(branchId);
        return branchMap.get(unitId);
    }

    /**
     * Adds a UnitId
     * 
     * @param branchId is the branch the unit belongs to
     * @param unitIdentifier is the unit unit identifier
     * @param unitId id of the unit
     */
    public void addUnitId(Integer branchId, String unitIdentifier, Long unitId) {
        Map<String, Long> branchMap = initializeAndGetBranchMap(branchId);
        branchMap.put(unitIdentifier, unitId);
    }

    /**
     * Removes all units for a particular branch from the cache
     * 
     * @param branchId the Branch id (1, 2...) to evict the cache for
     */
    public void evictBranchCache(Integer branchId) {
        // Puts an empty map in place of the old one instead of removing the key, so the branch
        // stays known and size returns 0.
        synchronized (unitNameToIdCache) {
            unitNameToIdCache.put(branchId, Collections.synchronizedMap(new HashMap<String, Long>()));
        }
    }

    /**
     * Removes all entries in the cache.
     */
    public void clear() {
        synchronized (unitNameToIdCache) {
            unitNameToIdCache.clear();
        }
    }

    // ****************** Helper methods ********************

    private Map<String, Long> initializeAndGetBranchMap(Integer branchId) {
        // Never returns null. A branch seen for the first time gets an empty map, so even a lookup
        // on an unknown branch adds it.
        Map<String, Long> branchMap = unitNameToIdCache.get(branchId);

        if (branchMapWasNotFound(branchMap)) {
            branchMap = initializeBranchMap(branchId);
        }
        return branchMap;
    }

    private boolean branchMapWasNotFound(Map<String, Long> branchMap) {
        return branchMap == null;
    }

    private Map<String, Long> initializeBranchMap(Integer branchId) {
        // Creation is checked again under the lock, so two callers that miss the same branch share
        // one map and neither overwrites the other's entries.
        synchronized (unitNameToIdCache) {
            if (branchDoesNotExistInCache(branchId)) {
                unitNameToIdCache.put(branchId, Collections.synchronizedMap(new HashMap<String, Long>()));
            }
            return unitNameToIdCache.get(branchId);
        }
    }

    private boolean branchDoesNotExistInCache(Integer branchId) {
        return unitNameToIdCache.containsKey(branchId) == false;
    }

    /**
     * Returns 0 for a branch that was never touched, without creating its map.
     */
    protected Integer size(Integer branchId) {
        if (branchDoesNotExistInCache(branchId)) {
            return 0;
        } else {
            return unitNameToIdCache.get(branchId).size();
        }
    }

}
