/*
 * Read-only access to the visits waiting in one queue of a branch, either as full Visit objects or
 * as compact TinyVisitInQueue entries.
 */
package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface QueueInfoSemaphore {
    List<Visit> getFullVisitsInQueue(Integer branchId, Integer queueTemplateId) throws QException;

    List<TinyVisitInQueue> getTinyVisitsInQueue(Integer branchId, Integer queueTemplateId) throws QException;
}
