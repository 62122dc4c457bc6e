package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.queue.QPQueue;

import java.util.List;
import java.util.Map;

/**
 * Data access contract for QueueJpa entities. Branch ids are Integer and queue ids are Long,
 * matching the types on QueueJpa. Both deleteByBranch and clearQueuesByBranch act on a whole
 * branch. Only clearQueuesByBranch is documented to also remove the QueueElements under each
 * queue. Use it when the elements must not be left behind. The two findByQueue overloads differ
 * only in the status filter. findVisitsByBranchCacheable has the same signature as
 * findVisitsByBranch, so callers can switch between them without other changes.
 */
public interface QueueDao extends Dao<QueueJpa> {

    /**
     * Retrieves all queues under given branch
     * 
     * @param branchId
     *            Branch id
     * @return list of queues
     * @throws QException
     */
    List<QueueJpa> getByBranch(Integer branchId) throws QException;

    /**
     * Get Queue by queue id. If queue does not exist return NULL.
     * 
     * @param queueId
     *            Queue id
     * @return the queue or null
     * @throws QException
     */
    QueueJpa getQueue(Long queueId) throws QException;

    /**
     * Delete all Queues under given branch
     * 
     * @param branchId
     *            Branch id
     * @throws QException
     */
    void deleteByBranch(Integer branchId) throws QException;

    /**
     * Delete all Queues and respectively the QueueElements under them.
     * 
     * @param branchId
     *            Branch id
     * @throws QException
     */
    void clearQueuesByBranch(Integer branchId) throws QException;

    /**
     * Construct VisitInfo object for all visits in queue.
     * 
     * @param branch
     *            Branch id
     * @param queue
     *            Queue id
     * @return List<VisitInfoInQueue> visitInfoList
     * @throws QException
     */
    List<VisitInfoInQueue> findByQueue(Integer branch, Long queue) throws QException;

    /**
     * Construct VisitInfo object for all visits in queue, with waiting times in the given time zone.
     * 
     * @param branch
     *            Branch id
     * @param queue
     *            Queue id
     * @param timeZone
     *            Time zone the waiting times are calculated in
     * @return List<VisitInfoInQueue> visitInfoList
     * @throws QException
     */
    List<VisitInfoInQueue> findByQueue(Integer branch, Long queue, String timeZone) throws QException;

    /**
     * Find the queue information for each queue in the given branch.
     * 
     * @param branchId
     *            Branch identifier
     * @return map with the queue ids as keys (Long) and the queue information as values (QPQueue)
     * @throws QException
     */
    Map<Long, QPQueue> getQueueInfoForBranch(Integer branchId) throws QException;

    /**
     * Find all Visits in a Queue
     * 
     * @param branchId
     *            Branch identifier
     * @param queueId
     *            Queue identifier
     * @param timeZone
     *            Time zone the waiting times are calculated in
     * @return List of Visits
     * 
     * @throws QException
     */
    List<VisitJpa> findVisitsByQueue(Integer branchId, Long queueId, String timeZone) throws QException;

    /**
     * Returns all QueueTemplates that are aimed for the specified work profile. The QueueTemplates are ordered
     * according to their queue order number.
     * 
     * @param branchId
     *            Branch identifier
     * @param workProfileId
     *            Work profile identifier
     * @return The queryable QueueTemplates
     * @throws QException
     */
    List<QueueTemplateJpa> getQueueTemplatesForWorkProfileOrderedByQueueOrder(Integer branchId, Integer workProfileId)
            throws QException;

    /**
     * Calculate all visits in the queues of a branch
     * 
     * @throws QException
     */
    List<VisitsInQueue> findVisitsByBranch(Integer branchId, String timeZone) throws QException;

    /**
     * Calculate all visits in the queues of a branch using a cache
     * 
     * @throws QException
     */
    List<VisitsInQueue> findVisitsByBranchCacheable(Integer branchId, String timeZone) throws QException;

}
