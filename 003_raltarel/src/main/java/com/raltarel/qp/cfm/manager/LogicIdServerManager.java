/*
 * Tracks which numeric logic ids are taken for each unit-type string and finds the lowest free id
 * from 1 to MAX_LOGIC_ID. getNextId does not reserve the id it finds, so callers record it with
 * addUsedId; reset forgets every type.
 */
package com.raltarel.qp.cfm.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LogicIdServerManager {
    private Map<String, Set<Integer>> unitTypeIds = new HashMap<String, Set<Integer>>();
    private final static int MAX_LOGIC_ID = 9999;

    private void initTypeIfRequired(String type) {
        if (!unitTypeIds.containsKey(type)) {
            unitTypeIds.put(type, new HashSet<Integer>());
        }
    }

    public int getNextId(String unitType) {
        initTypeIfRequired(unitType);
        // Example: used ids {1, 2, 4} return 3; if all 9999 are taken, it returns -1.
        for (int i = 1; i <= MAX_LOGIC_ID; i++) {
            if (!unitTypeIds.get(unitType).contains(i)) {
                return i;
            }
        }
        return -1;
    }

    public void addUsedId(String type, Integer logicId) {
        initTypeIfRequired(type);
        unitTypeIds.get(type).add(logicId);
    }

    public void freeUnusedId(String type, Integer logicId) {
        initTypeIfRequired(type);
        unitTypeIds.get(type).remove(logicId);
    }

    public void reset() {
        unitTypeIds.clear();
    }

}
