/*
 * Hands out one lock object per branch id from two static concurrent maps, one for branch
 * semaphores and one for display monitors, so every instance shares the same locks.
 */
package com.raltarel.qp.jiql.core.cfm.displayqueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BranchSemaphoreMap {
    private static Map<Integer, Object> branchSemaphores = new ConcurrentHashMap<>(); // one semaphore object per branch
    private static Map<Integer, Object> displayMonitorLocks = new ConcurrentHashMap<>();

    public Object getBranchSemaphore(Integer branchId) {
        return getMonitorLock(branchId, branchSemaphores);
    }

    public Object getDisplayMonitorLock(Integer branchID) {
        return getMonitorLock(branchID, displayMonitorLocks);
    }

    /**
     * putIfAbsent keeps a single object per key even when two threads both miss containsKey; get
     * then returns the stored object, not a new one that was discarded.
     */
    private Object getMonitorLock(Integer key, Map<Integer, Object> monitorLocks) {
        if (!monitorLocks.containsKey(key)) {
            monitorLocks.putIfAbsent(key, new Object());
        }
        return monitorLocks.get(key);
    }

    /**
     * After clearing, the next call for a branch creates a new object, distinct from any one
     * already handed out.
     */
    protected void clearBranchSemaphores() {
        branchSemaphores.clear();
    }

    protected void clearDisplayLocks() {
        displayMonitorLocks.clear();
    }
}
