package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.jiql.core.domain.cfm.VisitsInQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the visits in each queue, keyed by branch id and queue id.
 */
public class QueueElementCacheManagerBean {
	// use concurrent hash map for queueElement cache
	Map<Integer, Map<Long, VisitsInQueue>> branchQueueIdVisitsCache = new ConcurrentHashMap<Integer, Map<Long, VisitsInQueue>>();
}
