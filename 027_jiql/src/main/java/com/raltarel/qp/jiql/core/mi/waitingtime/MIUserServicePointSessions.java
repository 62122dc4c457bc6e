/*
 * Tracks which user is logged in at a service point in one branch and under which work profile,
 * with at most one session per user id. The manager counts these sessions as open service points
 * and sums their per-queue weights to estimate waiting time.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MIUserServicePointSessions {
    private Map<Integer, MIUserServicePointSession> userServicePointSession = new ConcurrentHashMap<>();

    public MIUserServicePointSession getUserServicePointSession(Integer userId) {
        return userServicePointSession.get(userId);
    }

    public boolean containsSessionForUserId(Integer userId) {
        return userServicePointSession.containsKey(userId);
    }

    /**
     * Overwrites any session already held by the same user; loginServicePoint removes the old one
     * first anyway.
     */
    public void addUserServicePointSession(MIUserServicePointSession miServicePointSession) {
        userServicePointSession.put(miServicePointSession.getUserId(), miServicePointSession);
    }

    public Collection<MIUserServicePointSession> getUserServicePointSessions() {
        return userServicePointSession.values();
    }

    public Integer size() {
        return userServicePointSession.size();
    }

    /**
     * Removing a user with no session changes nothing.
     */
    public void removeSessionForUser(Integer userId) {
        userServicePointSession.remove(userId);
    }

}
