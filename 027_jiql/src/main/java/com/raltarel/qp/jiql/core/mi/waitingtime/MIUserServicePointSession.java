/*
 * Immutable pair of a user id and a work profile id, set once by the constructor without checks,
 * so either may be null.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

/**
 * A user logged in on a service point with a work profile.
 */
public class MIUserServicePointSession {

    private final Integer userId;
    private final Integer workProfileId;

    public MIUserServicePointSession(Integer userId, Integer workProfileId) {
        this.userId = userId;
        this.workProfileId = workProfileId;
    }

    public Integer getUserId() {
        return userId;
    }

    public Integer getWorkProfileId() {
        return workProfileId;
    }
}
