/*
 * Per-user called-visit counts; every method only forwards to Histories with the user id as the
 * owner key, so counts are kept by branch, user and queue.
 */
package com.raltarel.qp.jiql.core.cfm.queue.history;

class UserCalledVisitHistories extends Histories {

    @Override
    int getNumberOfCalledVisits(Integer userId, Long queueId, int branchId) {
        return super.getNumberOfCalledVisits(userId, queueId, branchId);
    }
    @Override
    void reset(Integer userId, Integer branchId) {
        super.reset(userId, branchId);
    }
    @Override
    void addCalledVisit(Integer userId, Long queueId, Integer branchId) {
        super.addCalledVisit(userId, queueId, branchId);
    }
}
