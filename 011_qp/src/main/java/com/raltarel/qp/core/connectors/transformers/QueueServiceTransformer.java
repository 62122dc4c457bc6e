/*
 * Declares branch-scoped queue lookups: all queues, full queue data, one queue by id, the queue
 * for a service, the queues of a work profile, and combined service and queue wait information.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.InternalServiceWaitInfo;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

public interface QueueServiceTransformer {
    List<TinyQueue> getQueues(Integer branchId) throws QException;

    /**
     * getQueueData is overloaded. Without an id it returns full Queue objects, and with an id it
     * returns a single TinyQueue.
     */
    List<Queue> getQueueData(Integer branchId) throws QException;    
    
    TinyQueue getQueueData(Integer branchId, Integer id) throws QException;

    /**
     * The attributes map uses String values and goes with the service id to pick the queue.
     */
    TinyQueue getQueueForService(Integer branchId, Integer serviceId, Map<String, String> attributes) throws QException;

    List<TinyQueue> getQueuesForWorkProfile(Integer branchId, Integer workProfileId) throws QException;    
    
    List<InternalServiceWaitInfo> getServiceAndQueueInformationForBranch(Integer branchId) throws QException;
}
