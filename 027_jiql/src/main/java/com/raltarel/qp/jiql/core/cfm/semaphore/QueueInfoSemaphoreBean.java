/*
 * Implements the queue reads by passing both calls straight to the injected QueueInfoTransaction,
 * with no caching or checks of its own. The setter must be wired, by Spring autowiring or by hand,
 * before either method is called.
 */
package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.transactions.QueueInfoTransaction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class QueueInfoSemaphoreBean implements QueueInfoSemaphore {

    private QueueInfoTransaction queueInfoTransaction;

    @Autowired
    public void setQueueInfoTransaction(QueueInfoTransaction queueInfoTransaction) {
        this.queueInfoTransaction = queueInfoTransaction;
    }

    @Override
    public List<Visit> getFullVisitsInQueue(Integer branchId, Integer queueTemplateId) throws QException {
        // Arguments and any QException pass through unchanged.
        return queueInfoTransaction.getFullVisitsInQueue(branchId, queueTemplateId);
    }

    @Override
    public List<TinyVisitInQueue> getTinyVisitsInQueue(Integer branchId, Integer queueTemplateId) throws QException {
        return queueInfoTransaction.getTinyVisitsInQueue(branchId, queueTemplateId);
    }
}
