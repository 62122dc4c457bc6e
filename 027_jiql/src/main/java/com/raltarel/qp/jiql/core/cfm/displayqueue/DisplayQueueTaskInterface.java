/*
 * Setters supply the branch, queue, presentation point and time zone for a display task before it
 * runs.
 */
package com.raltarel.qp.jiql.core.cfm.displayqueue;

public interface DisplayQueueTaskInterface extends Runnable {

    void setBranchId(Integer branchId);

    void run();

    void setQueueId(Long queueId);

    void setPresentationPointId(Long presentationPointId);

    void setTimeZone(String timeZone);

}
