/*
 * Declares the cache-backed operations for queues and queue elements of a branch: appending,
 * sorted or priority insertion, polling and deleting elements, reading queue summaries, visits and
 * templates, creating and deleting queues, and evicting a branch's cached entries. Every method
 * except the two evict methods declares QException.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueInfo;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitInfoInQueue;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import java.util.List;

/**
 * Cache-backed access to queues and queue elements.
 */
public interface QueueCacheManager {

	
	public void evictQueueCache(Integer branchId);

	/**
	 * Takes the causing Throwable in addition to the branch id and, unlike most methods here,
	 * declares no checked exception.
	 */
	public void evictQueueCacheOnException(Integer branchId, Throwable e);

	/**
	 * Both add methods return a QueueElementJpa for the given element and visit, whereas
	 * insertSortedInQueue returns nothing.
	 */
	public QueueElementJpa addLastInQueue(QueueElementJpa queueElement, VisitJpa visit) throws QException;

	public QueueElementJpa pollQueue(Long queueId) throws QException;

	public List<QueueInfo> getQueueInfoForWorkProfile(Integer branchId, Integer workProfileId) throws QException;
	
	public List<VisitInfoInQueue> findByQueue(Integer branchId, Long queueId) throws QException;

	/**
	 * Returns QPQueue objects, so callers also get runtime queue ids, which
	 * getQueueInfoForWorkProfile's QueueInfo results do not expose.
	 */
	public List<QPQueue> getQueueAndPoolInfoForWorkProfile(Integer branchId, Integer workProfileId, Integer userId, Long servicePointId) throws QException;

	public List<QueueInfo> getInfoForQueues(Integer branchId) throws QException;
	
	public QPQueue getInfoForQueue(Integer branchId, Long queueId) throws QException;
	
	public QueueElementJpa addFirstInQueueAfterElementsWithFirstInsertType(QueueElementJpa queueElement, VisitJpa visit) throws QException;

	public void insertSortedInQueue(QueueElementJpa queueElement, VisitJpa visit) throws QException;

	public void deleteQueueElement(QueueElementJpa queueElement) throws QException;

	public void deleteByBranch(Integer branchId) throws QException;

	public void clearQueuesByBranch(Integer branchId) throws QException;

	public void deleteQueue(Long queueId) throws QException;

	public QueueJpa createQueue(QueueJpa queue) throws QException;

	public CachedQueueTemplate getQueueTemplateForBranchAndQueueTemplateId(Integer branchId, Integer queueTemplateId) throws QException;

}
