/*
 * A blocking FIFO of display elements with one shared instance per branch id, kept in a static
 * concurrent map.
 */
package com.raltarel.qp.jiql.core.cfm.displayqueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class DisplayQueue extends LinkedBlockingQueue<DisplayQueueElement> {
    private static final long serialVersionUID = 1L;
    private static Map<Integer, DisplayQueue> singletonMap = new ConcurrentHashMap<Integer, DisplayQueue>();

    /**
     * containsKey then get is the fast path; on a miss putIfAbsent settles racing threads, and the
     * loser returns the stored queue, so every caller for a branch gets the same object.
     */
    public static DisplayQueue getInstance(final Integer branchId) {
        if (singletonMap.containsKey(branchId)) {
            return singletonMap.get(branchId);
        } else {
            DisplayQueue displayQueue = new DisplayQueue();
            DisplayQueue existing = singletonMap.putIfAbsent(branchId, displayQueue);
            return existing != null ? existing : displayQueue;
        }
    }

}
