/*
 * Groups the waiting counts of every service in one queue, keyed by service id. The manager adds a
 * service entry lazily before changing its count, then sums all entries to get a queue's waiting
 * customers or asked capacity.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MIQueueServices {
    private Long queueId;

    /**
     * Key is service id.
     */
    private Map<Integer, MIQueueService> queueServices = new ConcurrentHashMap<>();

    public MIQueueServices(Long queueId) {
        this.queueId = queueId;
    }

    public Collection<MIQueueService> getQueueServices() {
        return queueServices.values();
    }

    public boolean containsService(Integer serviceId) {
        return queueServices.containsKey(serviceId);
    }

    public MIQueueService getQueueService(Integer serviceId) {
        return queueServices.get(serviceId);
    }

    /**
     * Keys on the service's own id, so adding a second entry for the same service replaces the
     * first and resets its count.
     */
    public void addQueueService(MIQueueService queueService) {
        queueServices.put(queueService.getServiceId(), queueService);
    }

}
