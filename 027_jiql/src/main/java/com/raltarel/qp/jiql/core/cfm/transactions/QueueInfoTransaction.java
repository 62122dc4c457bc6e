package com.raltarel.qp.jiql.core.cfm.transactions;

import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Lookups of visits waiting in a queue. Per the method docs, queueTemplateId is the queue orig id
 * and may name a queue or a queue pool.
 */
public interface QueueInfoTransaction {


    /**
     * Get all full visits in a queue or a queue pool
     *
     * @param branchId        The branch id
     * @param queueTemplateId The queue orig id
     * @return A list of Visit
     * @throws QException
     */
    public List<Visit> getFullVisitsInQueue(Integer branchId, Integer queueTemplateId) throws QException;

    /**
     * Get all visits in a queue or a queue pool
     *
     * @param branchId        The branch id
     * @param queueTemplateId The queue orig id
     * @return A List of TinyVisitInQueue object
     * @throws QException
     */
    public List<TinyVisitInQueue> getTinyVisitsInQueue(Integer branchId, Integer queueTemplateId) throws QException;


}
