/*
 * Immutable work profile whose id, name and queue id set are fixed by the constructor.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

import java.util.Set;

/**
 * A work profile with the ids of the queues its calling rules call from.
 */
public class MIWorkProfile {

    private final Integer workProfileId;
    private final String name;
    private final Set<Long> queueIds;

    /**
     * The queue id set is stored and later returned by reference, so a caller that changes it also
     * changes what this profile reports.
     */
    public MIWorkProfile(Integer workProfileId, String name, Set<Long> queueIds) {
        this.workProfileId = workProfileId;
        this.name = name;
        this.queueIds = queueIds;
    }

    public Integer getWorkProfileId() {
        return workProfileId;
    }

    public String getName() {
        return name;
    }

    public Set<Long> getQueueIds() {
        return queueIds;
    }
}
