package com.raltarel.qp.jiql.core;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * A bean that keeps track of all branches that are currently blocked.
 */
@Component
public class BlockedBranches {
    /**
     * The set is backed by a ConcurrentHashMap, so add, remove and contains need no external lock.
     * The concurrency level argument only sizes the map; it does not limit how many threads may
     * write.
     */
    private static final int MAX_BRANCHES_INITIALLY = 1000;
    private static final float RESIZE_AT_THIS_PERCENTAGE = 0.75f;
    private static final int MAXIMUM_NUMBER_OF_THREADS_THAT_WILL_WRITE = 1;
    private Set<Integer> blockedBranches = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>(MAX_BRANCHES_INITIALLY, RESIZE_AT_THIS_PERCENTAGE, MAXIMUM_NUMBER_OF_THREADS_THAT_WILL_WRITE));

    public void unBlockBranch(Integer branchId){
        // Removing an id that is not blocked does nothing.
        blockedBranches.remove(branchId);
    }

    public boolean isBranchBlocked(Integer branchId){
        return blockedBranches.contains(branchId);
    }

    /**
     *
     * @param branchId
     * @return true if a branch was not already locked, otherwise false.
     */
    public boolean tryToBlockBranch(Integer branchId){
        // The add is atomic: when several threads race to block the same id, exactly one of them
        // gets true. A null id throws NullPointerException, because ConcurrentHashMap rejects null
        // keys.
        return blockedBranches.add(branchId);
    }
}
