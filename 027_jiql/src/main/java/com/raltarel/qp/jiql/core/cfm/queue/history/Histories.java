/*
 * Keeps called-visit counts keyed by branch, then by an integer owner id, then by queue id, and
 * serves as the storage for the user and work-profile subclasses. addCalledVisit creates any
 * missing level and increments. Reads return 0 for any missing level without creating entries. The
 * two reset overloads clear a whole branch or one owner within a branch.
 */
package com.raltarel.qp.jiql.core.cfm.queue.history;

import java.util.HashMap;
import java.util.Map;

class Histories {

    private Map<Integer, Map<Integer, Map<Long, Integer>>> branchHistories = new HashMap<>();

    int getNumberOfCalledVisits(Integer id, Long queueId, int branchId) {
        Map<Long, Integer> callHistory = getCalledHistory(id, branchId);
        if (callHistory != null) {
            Integer numberOfCalledVisits = callHistory.get(queueId);
            if (numberOfCalledVisits != null) {
                return numberOfCalledVisits;
            }
        }

        return 0;
    }

    /**
     * Returns null when either the branch or the owner is absent; getNumberOfCalledVisits and
     * reset treat that null as no history.
     */
    private Map<Long, Integer> getCalledHistory(Integer id, int branchId) {
        Map<Integer, Map<Long, Integer>> calledHistories = branchHistories.get(branchId);
        if (calledHistories != null) {
            return calledHistories.get(id);
        }
        return null;
    }

    /**
     * Clears every owner on the branch but keeps the branch's now-empty map; an unseen branch is
     * left untouched.
     */
    void reset(Integer branchId) {
        Map<Integer, Map<Long, Integer>> calledHistories = branchHistories.get(branchId);
        if (calledHistories != null) {
            calledHistories.clear();
        }
    }

    void reset(Integer id, Integer branchId) {
        Map<Long, Integer> callHistory = getCalledHistory(id, branchId);
        if (callHistory != null) {
            callHistory.clear();
        }
    }

    void addCalledVisit(Integer id, Long queueId, Integer branchId) {
        Map<Integer, Map<Long, Integer>> calledHistories = branchHistories.get(branchId);
        if (calledHistories == null) {
            calledHistories = new HashMap<>();
            branchHistories.put(branchId, calledHistories);
        }
        Map<Long, Integer> callHistory = calledHistories.get(id);
        if (callHistory == null) {
            callHistory = new HashMap<>();
            calledHistories.put(id, callHistory);
        }
        Integer calledNumberOfVisits = callHistory.get(queueId);
        // The first call stores 1 and later calls add one, so three calls for the same owner,
        // queue and branch give 3.
        callHistory.put(queueId, calledNumberOfVisits == null ? 1 : calledNumberOfVisits + 1);
    }
}
