/*
 * Session persistence operations on SessionJpa, on top of the generic Dao: bulk updates by branch
 * or by deleted work profiles, and lookups keyed by branch, service point, work profile, user id
 * or user name. Lookups that include a user id or a user name return a single SessionJpa; the
 * others return lists.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;

import java.util.List;

/**
 * Branch ids are Integer and service point ids are Long.
 */
public interface SessionDao extends Dao<SessionJpa> {
    void updateByBranch(Integer branchId) throws QException;
    void resetUserStateAndVisitIdByBranch(Integer branchId) throws QException;
    List<SessionJpa> findActiveSessionsByBranch(Integer branchId) throws QException;
    List<SessionJpa> findSessionsByBranch(Integer branchId) throws QException;
    List<SessionJpa> findActiveSessionsByBranchAndWorkProfile(Integer branchId, Integer profileId) throws QException;
    List<SessionJpa> findSessionsByBranchAndServicePoint(Integer branchId, Long servicePointId) throws QException;
    SessionJpa findActiveSessionByBranchAndUserName(Integer branchId, String userName) throws QException;
    SessionJpa findAnySessionByBranchAndUserName(Integer branchId, String userName) throws QException;
    List<SessionJpa> findSessionsByServicePoint(Long servicePointId) throws QException;
    SessionJpa findSessionByUser(Integer userId) throws QException;
    /**
     * Receives the whole batch of work profile ids in one call, not one id at a time.
     */
    void updateSessionsWhereProfileIsDeleted(List<Integer> unusedWorkProfiles) throws QException;
    SessionJpa findSessionByUserName(String username) throws QException;
    List<SessionJpa> findUsersWithStartedSessionsOnServicePoint(Integer branchId) throws QException;
    /**
     * The only operation here that declares no QException and takes no arguments.
     */
    void updateSessionsInStoreNext();
}
