/*
 * Maps work profile ids to work profiles for one branch; the manager checks a profile's queue ids
 * to decide which queues a logged-in service point serves.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MIBranchWorkProfiles {
    private Integer branchId;
    private Map<Integer, MIWorkProfile> workProfiles = new ConcurrentHashMap<>();

    public MIBranchWorkProfiles(Integer branchId) {
        this.branchId = branchId;
    }

    /**
     * Returns null when the id was never added.
     */
    public MIWorkProfile getWorkProfile(Integer workProfileId) {
        return workProfiles.get(workProfileId);
    }

    /**
     * Replaces any profile already stored under the same id.
     */
    public void addWorkProfile(MIWorkProfile workProfile) {
        if (workProfiles != null) {
            workProfiles.put(workProfile.getWorkProfileId(), workProfile);
        }
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

}
