/*
 * Immutable value holding a queue template's id, its orig id and its queue type. equals compares
 * all three fields with null-aware checks, and hashCode mixes the same three fields. Two instances
 * with equal fields therefore act as the same key in hash-based collections.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.api.cfm.QueueType;

public class CachedQueueTemplate {

    private Integer queueTemplateId;
    private Integer queueTemplateOrigId;
    private QueueType queueType;

    public CachedQueueTemplate(Integer queueTemplateId, Integer queueTemplateOrigId, QueueType queueType) {
        this.queueTemplateId = queueTemplateId;
        this.queueTemplateOrigId = queueTemplateOrigId;
        this.queueType = queueType;
    }

    public Integer getQueueTemplateOrigId() {
        return queueTemplateOrigId;
    }

    public QueueType getQueueType() {
        return queueType;
    }

    public Integer getQueueTemplateId() {
        return queueTemplateId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CachedQueueTemplate that = (CachedQueueTemplate) o;

        // The class must match exactly, so a subclass instance never equals a plain one.
        return equalsQueueTemplateId(that.queueTemplateId)
                && equalsQueueTemplateOrigId(that.queueTemplateOrigId)
                && equalsQueueType(that.queueType);

    }

    /**
     * Enum constants are singletons, so comparing references is enough and also handles null on
     * either side.
     */
    private boolean equalsQueueType(QueueType thatQueueType) {
        return queueType == thatQueueType;
    }

    private boolean equalsQueueTemplateOrigId(Integer thatQueueTemplateOrigId) {
        return queueTemplateOrigId == null ? thatQueueTemplateOrigId == null : queueTemplateOrigId.equals(thatQueueTemplateOrigId);
    }

    private boolean equalsQueueTemplateId(Integer thatQueueTemplateId) {
        return queueTemplateId == null ? thatQueueTemplateId == null : queueTemplateId.equals(thatQueueTemplateId);
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, which matches equals treating two nulls as equal.
        int result = (queueTemplateId != null ? queueTemplateId.hashCode() : 0);
        result = 31 * result + (queueTemplateOrigId != null ? queueTemplateOrigId.hashCode() : 0);
        result = 31 * result + (queueType != null ? queueType.hashCode() : 0);
        return result;
    }
}
