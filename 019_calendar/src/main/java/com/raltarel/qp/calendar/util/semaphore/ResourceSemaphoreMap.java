package com.raltarel.qp.calendar.util.semaphore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceSemaphoreMap {

    /**
     * Static, so every instance shares one lock per resource id; entries are never removed.
     */
    private static Map<Long, Object> resourceMonitorLocks = new ConcurrentHashMap<Long, Object>();

    public Object getResourceSemaphore(Long resourceId) {
        return getMonitorLock(resourceId, resourceMonitorLocks);
    }

    private Object getMonitorLock(Long key, Map<Long, Object> monitorLocks) {
        // check and insert atomically so every caller gets the same lock for a key
        synchronized (monitorLocks) {
            if (!monitorLocks.containsKey(key)) {
                monitorLocks.put(key, new Object());
            }
            return monitorLocks.get(key);
        }
    }
}
