/*
 * Holds one branch's live queuing state: the per-queue waiting counts and the logged-in service
 * point sessions. WaitingTimeManagerBean creates one per branch on first access and reads both
 * parts when estimating waiting times, while syncQueueStatus replaces the whole object.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

public class MIBranchQueingData {
    private Integer branchId;
    /**
     * Starts empty rather than null, so queues can be queried before any visit is counted.
     */
    private MICustomersWaitingPerQueues customersWaitingPerQueue = new MICustomersWaitingPerQueues();
    private MIUserServicePointSessions userServicePointSessions = new MIUserServicePointSessions();

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public MICustomersWaitingPerQueues getCustomersWaitingPerQueue() {
        return customersWaitingPerQueue;
    }

    public void setCustomersWaitingPerQueue(MICustomersWaitingPerQueues customersWaitingPerQueue) {
        this.customersWaitingPerQueue = customersWaitingPerQueue;
    }

    public MIUserServicePointSessions getUserServicePointSessions() {
        return userServicePointSessions;
    }

    public void setUserServicePointSessions(MIUserServicePointSessions userServicePointSessions) {
        this.userServicePointSessions = userServicePointSessions;
    }
}
