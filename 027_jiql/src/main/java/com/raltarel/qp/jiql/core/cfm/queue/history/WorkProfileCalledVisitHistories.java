/*
 * Per-work-profile called-visit counts; each method only forwards to Histories with the work
 * profile id as the owner key, so storage, zero defaults and resets behave exactly as in
 * Histories.
 */
package com.raltarel.qp.jiql.core.cfm.queue.history;

class WorkProfileCalledVisitHistories extends Histories {

        @Override
        int getNumberOfCalledVisits(Integer workProfileId, Long queueId, int branchId) {
            return super.getNumberOfCalledVisits(workProfileId, queueId, branchId);
        }
        @Override
        void reset(Integer workProfileId, Integer branchId) {
            super.reset(workProfileId, branchId);
        }
        @Override
        void addCalledVisit(Integer workProfileId, Long queueId, Integer branchId) {
            super.addCalledVisit(workProfileId, queueId, branchId);
        }
    }
