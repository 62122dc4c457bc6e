/*
 * Read-write contract for a record that pairs a queue ID with a presentation point ID inside a
 * branch, plus its own ID.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

public interface QueueToPresentationPoint {
    Integer getId();

    void setId(Integer id);

    Long getQueueId();

    void setQueueId(Long queueId);

    Long getPresentationPointId();

    void setPresentationPointId(Long presentationPointId);

    Integer getBranchId();

    void setBranchId(Integer branchId);
}
