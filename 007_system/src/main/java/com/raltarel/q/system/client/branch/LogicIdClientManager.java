/*
 * Keeps, per unit type string, the set of logic ids in use. addUsedId fills the set, and
 * freeUnusedId or reset empties it. A type seen for the first time gets an empty set, so its first
 * id is 1. A caller that takes an id from getNextId must record it with addUsedId, or the same id
 * is offered again.
 */
package com.raltarel.q.system.client.branch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the logic ids taken per unit type on the branch screen. getNextId gives the lowest free id
 * from 1 to 9999, or -1 when all are taken, and does not mark it taken. getNextNegativeId hands out
 * -1, -2, ... as temporary ids for identifiers not saved yet.
 */
public class LogicIdClientManager {
    private static final int MAX_LOGIC_ID = 9999;
    private Map<String, Set<Integer>> unitTypeIds = new HashMap<String, Set<Integer>>();
    private int lastNegativeId = 0;

    private Set<Integer> getIds(String type) {
        if (!unitTypeIds.containsKey(type)) {
            unitTypeIds.put(type, new HashSet<Integer>());
        }
        return unitTypeIds.get(type);
    }

    public int getNextId(String unitType) {
        Set<Integer> ids = getIds(unitType);
        // Linear scan upward from 1; for example, used ids {1, 2, 4} give 3.
        for (int i = 1; i <= MAX_LOGIC_ID; i++) {
            if (!ids.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    public int getNextNegativeId() {
        // The counter only goes down until reset, so temporary ids are not handed out twice; after
        // reset the next one is -1 again.
        lastNegativeId--;
        return lastNegativeId;
    }

    public void addUsedId(String type, Integer logicId) {
        getIds(type).add(logicId);
    }

    public void freeUnusedId(String type, Integer logicId) {
        getIds(type).remove(logicId);
    }

    public void reset() {
        unitTypeIds.clear();
        lastNegativeId = 0;
    }
}
