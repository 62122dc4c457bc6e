/*
 * Reads and bulk-updates session rows through JPQL queries on the EntityManager that the container
 * injects via setEntityManager, which must happen before any query runs. Each method builds one
 * query, binds named parameters and turns any RuntimeException into a QException through
 * QExceptionUtil. "Active" means one of two things: some queries exclude only
 * NO_STARTED_USER_SESSION, while others exclude the three states that getInactiveUserStates
 * caches. Single-row lookups return null when nothing matches. Bulk updates change the database
 * directly and do not refresh entities already loaded in the persistence context.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.api.connectors.dto.UserState;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class SessionJpaDao extends JpaDao<SessionJpa> implements SessionDao {

    private static final String JPQL_GET_SESSIONS_BY_BRANCH = "SELECT s FROM SessionJpa s WHERE s.branchId = :branchId";
    /**
     * The != test excludes only NO_STARTED_USER_SESSION, and under SQL comparison rules rows with
     * a null userState never match.
     */
    private static final String JPQL_GET_SESSIONS_BY_BRANCH_AND_SERVICE_POINT = "SELECT s FROM SessionJpa s WHERE s.branchId = :branchId AND s.servicePointId = :servicePointId AND s.userState != :userState";
    /**
     * Binds the cached three-state list from getInactiveUserStates, so a session in any of those
     * states is not returned.
     */
    private static final String JPQL_GET_SESSIONS_BY_BRANCH_AND_USER_NAME = "SELECT s FROM SessionJpa s WHERE s.branchId = :branchId AND s.userName = :userName AND s.userState not in (:userStates)";
    private static final String JPQL_GET_SESSIONS_BY_SERVICE_POINT = "SELECT s FROM SessionJpa s WHERE s.servicePointId = :servicePointId AND s.userState != :userState";
    private static final String JPQL_GET_SESSION_BY_USER_NAME = "SELECT s FROM SessionJpa s WHERE  s.userName = :userName";
    private static final String JPQL_GET_SESSION_BY_USER_ID = "SELECT s FROM SessionJpa s WHERE  s.userId = :userId";
    /**
     * Matches sessions that have a service point assigned and a started user state, and drops the
     * user name bound at the call site (the literal "anonymous").
     */
    private static final String JPQL_GET_USERS_WITH_STARTED_SESSIONS_ON_SERVICE_POINT = "SELECT s FROM SessionJpa s WHERE s.branchId = :branchId AND s.servicePointId IS NOT NULL AND s.userState != :userState AND s.userName != :userName";
    /**
     * Clears workProfileId on every session that points at one of the given profile ids; it
     * changes no name column.
     */
    private static final String JPQL_UPDATE_PROFILE_NAME = "UPDATE SessionJpa s SET s.workProfileId = NULL WHERE s.workProfileId IN (:unusedWorkProfiles)";
    /**
     * Nulls timeZone on every session of the branch, whatever their state.
     */
    private static final String JPQL_UPDATE_BY_BRANCH = "UPDATE SessionJpa s SET s.timeZone = NULL WHERE s.branchId = :branchId";

    @Override
    public void updateByBranch(final Integer branchId) throws QException {
        try {
            final Query query = this.getEntityManager().createQuery(SessionJpaDao.JPQL_UPDATE_BY_BRANCH);
            query.setParameter("branchId", branchId);
            // The affected-row count from executeUpdate is discarded. In JPA, running this without
            // an active transaction throws, and that exception is wrapped below.
            query.executeUpdate();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

    @Override
    public void resetUserStateAndVisitIdByBranch(final Integer branchId) throws QException {
        try {
            // Resets every session in the branch to NO_STARTED_USER_SESSION and clears visitId,
            // including sessions already in that state.
            final String queryString = "UPDATE SessionJpa s SET s.userState = :state, s.visitId = NULL WHERE s.branchId = :branchId";
            final Query query = this.getEntityManager().createQuery(queryString);
            query.setParameter("state", UserState.NO_STARTED_USER_SESSION);
            query.setParameter("branchId", branchId);
            query.executeUpdate();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<SessionJpa> findActiveSessionsByBranch(final Integer branchId) throws QException {
        try {
            // This "active" is looser than the list in getInactiveUserStates. A NO_PROFILE_SET
            // session is returned here but not by findActiveSessionsByBranchAndWorkProfile.
            final String queryString = "SELECT s FROM SessionJpa s WHERE s.branchId = :branchId AND s.userState != :userState";
            final TypedQuery<SessionJpa> query = this.getEntityManager().createQuery(queryString, SessionJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("userState", UserState.NO_STARTED_USER_SESSION);
            // Returns an empty list, not null, when no session matches.
            return query.getResultList();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<SessionJpa> findSessionsByBranch(final Integer branchId) throws QException {
        try {
            final String queryString = SessionJpaDao.JPQL_GET_SESSIONS_BY_BRANCH;
            final TypedQuery<SessionJpa> query = this.getEntityManager().createQuery(queryString, SessionJpa.class);
            query.setParameter("branchId", branchId);
            return query.getResultList();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<SessionJpa> findActiveSessionsByBranchAndWorkProfile(final Integer branchId, final Integer workProfileId) throws QException {
        try {
            final List<UserState> inactiveUserStates = this.getInactiveUserStates();
            // A null workProfileId matches nothing, because = against NULL is never true in SQL.
            final String queryString = "SELECT s FROM SessionJpa s WHERE s.branchId = :branchId AND s.workProfileId = :workProfileId AND s.userState not in (:userStates)";
            final TypedQuery<SessionJpa> query = this.getEntityManager().createQuery(queryString, SessionJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("workProfileId", workProfileId);
            query.setParameter("userStates", inactiveUserStates);
            return query.getResultList();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<SessionJpa> findSessionsByBranchAndServicePoint(final Integer branchId, final Long servicePointId) throws QException {
        try {
            final TypedQuery<SessionJpa> query = this.getEntityManager()
                    .createQuery(SessionJpaDao.JPQL_GET_SESSIONS_BY_BRANCH_AND_SERVICE_POINT, SessionJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("servicePointId", servicePointId);
            query.setParameter("userState", UserState.NO_STARTED_USER_SESSION);
            return query.getResultList();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public SessionJpa findActiveSessionByBranchAndUserName(final Integer branchId, final String userName) throws QException {
        try {
            final List<UserState> inactiveUserStates = this.getInactiveUserStates();
            final TypedQuery<SessionJpa> query = this.getEntityManager().createQuery(SessionJpaDao.JPQL_GET_SESSIONS_BY_BRANCH_AND_USER_NAME,
                    SessionJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("userName", userName);
            query.setParameter("userStates", inactiveUserStates);
            // No row gives NoResultException, which becomes null below. Two or more rows give
            // NonUniqueResultException, which is a RuntimeException and so surfaces as a
            // QException.
            return query.getSingleResult();
        } catch (final NoResultException nre) {
            return null;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public SessionJpa findAnySessionByBranchAndUserName(final Integer branchId, final String userName) throws QException {
        try {
            final TypedQuery<SessionJpa> query = this.getEntityManager()
                    .createQuery("SELECT s FROM SessionJpa s WHERE s.branchId = :branchId AND s.userName = :userName ", SessionJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("userName", userName);
            return query.getSingleResult();
        } catch (final NoResultException nre) {
            return null;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<SessionJpa> findSessionsByServicePoint(final Long servicePointId) throws QException {
        try {
            final String queryString = SessionJpaDao.JPQL_GET_SESSIONS_BY_SERVICE_POINT;
            final TypedQuery<SessionJpa> query = this.getEntityManager().createQuery(queryString, SessionJpa.class);
            query.setParameter("servicePointId", servicePointId);
            query.setParameter("userState", UserState.NO_STARTED_USER_SESSION);
            return query.getResultList();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public SessionJpa findSessionByUser(final Integer userId) throws QException {
        try {
            final String queryString = SessionJpaDao.JPQL_GET_SESSION_BY_USER_ID;
            final TypedQuery<SessionJpa> query = this.getEntityManager().createQuery(queryString, SessionJpa.class);
            query.setParameter("userId", userId);
            // Unlike the branch lookups, this searches across all branches, so a user with
            // sessions in two branches leads to a QException rather than a result.
            return query.getSingleResult();
        } catch (final NoResultException nre) {
            return null;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public SessionJpa findSessionByUserName(final String userName) throws QException {
        try {
            final String queryString = SessionJpaDao.JPQL_GET_SESSION_BY_USER_NAME;
            final TypedQuery<SessionJpa> query = this.getEntityManager().createQuery(queryString, SessionJpa.class);
            query.setParameter("userName", userName);
            // Same single-result rule as findSessionByUser, keyed on userName across all branches.
            return query.getSingleResult();
        } catch (final NoResultException nre) {
            return null;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void updateSessionsWhereProfileIsDeleted(final List<Integer> unusedWorkProfiles) throws QException {
        try {
            final String queryString = SessionJpaDao.JPQL_UPDATE_PROFILE_NAME;
            final Query query = this.getEntityManager().createQuery(queryString);
            // The whole list is bound as one collection parameter and expanded into the IN clause.
            query.setParameter("unusedWorkProfiles", unusedWorkProfiles);
            query.executeUpdate();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<SessionJpa> findUsersWithStartedSessionsOnServicePoint(final Integer branchId) throws QException {
        try {
            final String queryString = SessionJpaDao.JPQL_GET_USERS_WITH_STARTED_SESSIONS_ON_SERVICE_POINT;
            final TypedQuery<SessionJpa> query = getEntityManager().createQuery(queryString, SessionJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("userState", UserState.NO_STARTED_USER_SESSION);
            // Sessions whose userName is exactly "anonymous" are left out of the result.
            query.setParameter("userName", "anonymous");
            return query.getResultList();
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

    /**
     * Injection target for the qp_agent persistence unit; it fills the entityManager field that
     * getEntityManager returns.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public void updateSessionsInStoreNext() {
        try {
            // Moves every IN_STORE_NEXT session, in all branches, to INACTIVE.
            final String queryString = "UPDATE SessionJpa s SET s.userState = :userState WHERE s.userState = :userState2";
            final Query query = this.getEntityManager().createQuery(queryString);
            query.setParameter("userState", UserState.INACTIVE);
            query.setParameter("userState2", UserState.IN_STORE_NEXT);
            // Any RuntimeException, including a missing transaction, is dropped. This method
            // declares no QException, and callers cannot tell whether rows changed.
            query.executeUpdate();
        } catch (final RuntimeException e) {
            // ignore
        }
    }

    /**
     * Built on the first call to getInactiveUserStates, then reused by every later call on this
     * instance.
     */
    private List<UserState> inactiveUserStates = null;

    private List<UserState> getInactiveUserStates() {
        // The check and assignment are not synchronized. Two threads may each build the list, but
        // both build the same three states.
        if (this.inactiveUserStates == null) {
            final List<UserState> userStates = new ArrayList<>(3);
            userStates.add(UserState.NO_STARTED_USER_SESSION);
            userStates.add(UserState.NO_STARTED_SERVICE_POINT_SESSION);
            userStates.add(UserState.NO_PROFILE_SET);
            this.inactiveUserStates = userStates;
        }
        return this.inactiveUserStates;
    }

}
