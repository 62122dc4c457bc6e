/*
 * Counts called visits per branch and per queue in a two-level map, from branch id to queue id to
 * count. addCalledVisit increments a count, getNumberOfCalledVisits reads one, and reset drops one
 * branch's counts, so a read after a reset on that branch yields 0.
 */
package com.raltarel.qp.jiql.core.cfm.queue.history;

import java.util.HashMap;
import java.util.Map;

class BranchCalledVisitHistories {

    private Map<Integer, Map<Long, Integer>> calledVisitHistory = new HashMap<>();

    /**
     * Returns 0 for an unseen branch or queue, but also stores that 0 and creates the branch map,
     * so reads grow the map too.
     */
    int getNumberOfCalledVisits(Long queueId, int branchId) {
        Map<Long, Integer> calledVisitsOnBranch = getBranchMap(branchId);
        Integer numberOfCalledVisits = calledVisitsOnBranch.get(queueId);
        if (numberOfCalledVisits == null) {
            numberOfCalledVisits = 0;
            calledVisitsOnBranch.put(queueId, numberOfCalledVisits);
        }
        return numberOfCalledVisits;
    }

    private Map<Long, Integer> getBranchMap(Integer branchId) {
        Map<Long, Integer> calledVisitsOnBranch = calledVisitHistory.get(branchId);
        if (calledVisitsOnBranch == null) {
            calledVisitsOnBranch = new HashMap<>();
            calledVisitHistory.put(branchId, calledVisitsOnBranch);
        }
        return calledVisitsOnBranch;
    }

    /**
     * Swaps in an empty map rather than clearing the old one; a branch never seen also gets an
     * empty map.
     */
    void reset(Integer branchId) {
        calledVisitHistory.put(branchId, new HashMap<Long, Integer>());
    }

    /**
     * Counts start from 0, so two calls with the same queue and branch leave a count of 2.
     */
    void addCalledVisit(Long queueId, Integer branchId) {
        Map<Long, Integer> calledVisitsOnBranch = calledVisitHistory.get(branchId);
        if (calledVisitsOnBranch == null) {
            calledVisitsOnBranch = new HashMap<>();
            calledVisitsOnBranch.put(queueId, 1);
            calledVisitHistory.put(branchId, calledVisitsOnBranch);
        } else {

            Integer calledVisitsFromQueue = calledVisitsOnBranch.get(queueId);
            if (calledVisitsFromQueue == null) {
                calledVisitsFromQueue = 0;
            }
            calledVisitsOnBranch.put(queueId, calledVisitsFromQueue + 1);
        }
    }
}
