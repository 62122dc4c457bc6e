/*
 * Maps each queue id of one branch to that queue's per-service waiting counts. The manager creates
 * a queue entry on the first increase or decrease, and treats an absent queue as zero waiting
 * customers.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MICustomersWaitingPerQueues {

    /**
     * Key is queue id. Value is queue services.
     */
    private Map<Long, MIQueueServices> customersWaitingPerQueue = new ConcurrentHashMap<>();

    public boolean containsQueue(Long queueId) {
        return customersWaitingPerQueue.containsKey(queueId);
    }

    public MIQueueServices getQueueServices(Long queueId) {
        return customersWaitingPerQueue.get(queueId);
    }

    public void addQueueServices(Long queueId, MIQueueServices queueServices) {
        customersWaitingPerQueue.put(queueId, queueServices);
    }

    /**
     * Returns a view backed by the map, so later additions show up in it.
     */
    public Collection<MIQueueServices> getAllMIQueueServices() {
        return customersWaitingPerQueue.values();
    }

}
