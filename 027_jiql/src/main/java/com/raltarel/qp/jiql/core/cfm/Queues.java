/*
 * Holds the queue element a visit moves from and the element it moves to, and reads their queues,
 * templates and queue ids with a null check at each step. Either element may be null; the getters
 * then return null rather than throwing.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplate;

public class Queues {
    private QueueElementJpa fromQueueElement;
    private QueueElementJpa toQueueElement;

    public Queues(QueueElementJpa fromQueueElement, QueueElementJpa toQueueElement) {
        this.fromQueueElement = fromQueueElement;
        this.toQueueElement = toQueueElement;
    }

    public QueueElementJpa getFromQueueElement() {
        return fromQueueElement;
    }

    public void setFromQueueElement(QueueElementJpa fromQueueElement) {
        this.fromQueueElement = fromQueueElement;
    }

    public QueueJpa getFromQueue() {
        if (fromQueueElement != null) {
            return fromQueueElement.getQueue();
        }
        return null;
    }

    public QueueElementJpa getToQueueElement() {
        return toQueueElement;
    }

    public void setToQueueElement(QueueElementJpa toQueueElement) {
        this.toQueueElement = toQueueElement;
    }

    public QueueJpa getToQueue() {
        if (toQueueElement != null) {
            return toQueueElement.getQueue();
        }
        return null;
    }

    /**
     * Null when the element, its queue or that queue's template is missing.
     */
    public QueueTemplate getFromQueueTemplate() {
        if (fromQueueElement != null && fromQueueElement.getQueue() != null && fromQueueElement.getQueue().getQueueTemplate() != null) {
            return fromQueueElement.getQueue().getQueueTemplate();
        }
        return null;
    }

    public QueueTemplate getToQueueTemplate() {
        if (toQueueElement != null && toQueueElement.getQueue() != null && toQueueElement.getQueue().getQueueTemplate() != null) {
            return toQueueElement.getQueue().getQueueTemplate();
        }
        return null;
    }

    /**
     * Returns the from queue's id only when the given type equals its template's queue type; for
     * example, a from template of type X asked about X gives the id, while any other type, a null
     * type or a missing template gives null.
     */
    public Long getIdIfTransferFromQueueType(QueueType queueType) {
        if (queueType != null && this.getFromQueueTemplate() != null && queueType.equals(this.getFromQueueTemplate().getQueueType())) {
            return this.fromQueueElement.getQueue().getId();
        }
        return null;
    }

    /**
     * Same check as getIdIfTransferFromQueueType, applied to the to element's queue.
     */
    public Long getIdIfTransferToQueueType(QueueType queueType) {
        if (queueType != null && this.getToQueueTemplate() != null && queueType.equals(this.getToQueueTemplate().getQueueType())) {
            return this.toQueueElement.getQueue().getId();
        }
        return null;
    }
}
