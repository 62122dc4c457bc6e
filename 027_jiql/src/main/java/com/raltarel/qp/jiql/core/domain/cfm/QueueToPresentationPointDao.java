package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Lookups by branch and queue return a list, which is empty when no link matches. Deleting by
 * branch removes every link of that branch at once.
 */
public interface QueueToPresentationPointDao extends Dao<QueueToPresentationPointJpa> {
    
    /**
     * @param branchId branch id, not null
     * @param queueId queue id, not null
     * @return List of PresentationPoint IDs for the specified
     * branch and queue
     *
     * @throws QException if a generic core error occurs
     */
    List<Long> findPresentationPointIdByBranchIdAndQueueId(Integer branchId, final Long queueId) throws QException;
    
    /**
     * @param branchId id, not null
     * 
     * @throws QException if a generic core error occurs
     */
    void deleteByBranchId(Integer branchId) throws QException;
}
