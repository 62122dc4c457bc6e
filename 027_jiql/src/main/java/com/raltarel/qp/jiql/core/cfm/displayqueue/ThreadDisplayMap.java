/*
 * Tracks the Future of the task scheduled for each display id in a static concurrent map, so
 * callers can check whether a task is still pending before scheduling another.
 */
package com.raltarel.qp.jiql.core.cfm.displayqueue;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class ThreadDisplayMap {
    private static ConcurrentHashMap<Long, Future> map = new ConcurrentHashMap<Long, Future>();

    public static Boolean threadForDisplayExist(Long displayId) {
        // A missing, null or finished future all count as no thread.
        if (map.containsKey(displayId) && map.get(displayId) != null && !map.get(displayId).isDone()) {
            return true;
        } else {
            return false;
        }
    }

    public static void clearThreadForDisplay(Long displayId) {
        map.remove(displayId);
    }

    /**
     * putIfAbsent keeps an existing future, even a finished one, so clearThreadForDisplay must run
     * first to record a new one.
     */
    public static void setThreadForDisplay(Long displayId, Future future) {
        map.putIfAbsent(displayId, future);
    }

    protected static void clear() {
        map.clear();
    }

    protected static int size() {
        return map.size();
    }
}
