/*
 * Runs each user and session operation for a branch while holding a per-branch lock taken from the
 * BranchSemaphoreMap, so that operations on the same branch run one at a time. Inside the lock the
 * call goes to UserTransaction, and the resulting CfmResult is turned into a UserStatus by
 * UserStatusManager. After the lock is released, any events in the result are sent through
 * CfmSendEventManager. In most methods a QException is not thrown to the caller but is returned as
 * an error UserStatus; some paths also evict the branch's runtime caches on failure.
 */
package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cfm.EndType;
import com.raltarel.qp.jiql.core.cfm.SessionManagerNewTx;
import com.raltarel.qp.jiql.core.cfm.displayqueue.BranchSemaphoreMap;
import com.raltarel.qp.jiql.core.cfm.transactions.UserTransaction;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class UserBranchSemaphoreBean implements UserBranchSemaphore {

    /**
     * Created with the bean, so locking works without injection; serialization relies on
     * getBranchSemaphore returning the same object each time for a given branch id.
     */
    private BranchSemaphoreMap branchSemaphoreMap = new BranchSemaphoreMap();
    private CfmSendEventManager cfmSendEventManager;
    private SessionManagerNewTx sessionManagerTx;
    private UserStatusManager userStatusManager;
    private UserTransaction userTransaction;
    private ConfigurationManager configurationManager;

    @Autowired
    public void setCfmSendEventManager(CfmSendEventManager cfmSendEventManager) {
        this.cfmSendEventManager = cfmSendEventManager;
    }

    @Autowired
    public void setSessionManagerTx(SessionManagerNewTx sessionManagerTx) {
        this.sessionManagerTx = sessionManagerTx;
    }

    @Autowired
    public void setUserStatusManager(UserStatusManager userStatusManager) {
        this.userStatusManager = userStatusManager;
    }

    @Autowired
    public void setUserTransaction(UserTransaction userTransaction) {
        this.userTransaction = userTransaction;
    }

    @Autowired
    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    /**
     * Replaces the lock source; this should happen before any operation runs, or two callers could
     * lock different objects for the same branch.
     */
    protected void setBranchSemaphoreMap(BranchSemaphoreMap branchSemaphoreMap) {
        this.branchSemaphoreMap = branchSemaphoreMap;
    }

    @Override
    public UserStatus startUserSession(final Integer branchId, final String userName) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;

        // While this lock is held, no other operation on the same branch id in this bean can run.
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = userTransaction.startUserSession(branchId, userName);
                // The status is built before the lock is released, so no other locked operation on
                // the branch can change state between the transaction and the status.
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (QException qe) {
                // No rethrow; the error is reported in the returned status.
                return userStatusManager.createUserState(branchId, qe);
            }
        }

        // Events go out only after the lock is released; a failed call returns early and sends
        // none.
        sendEvents(branchId, cfmResult);

        return userStatus;
    }

    @Override
    public UserStatus endUserSession(Integer branchId, String userName) throws QException {
        // A plain logout passes EndType.LOGOUT to the shared end-session path.
        return endUserSession(branchId, userName, EndType.LOGOUT);
    }

    @Override
    public UserStatus forceEndUserSessionByLogout(Integer branchId, String userName) throws QException {
        // Same path as endUserSession, but recorded as ended by another user.
        return endUserSession(branchId, userName, EndType.LOGOUT_BY_OTHER_USER);
    }

    @Override
    public UserStatus logout(String isForceStr) throws QException {
        // Branch and user name come from the caller's current session, not from parameters.
        SessionJpa session = sessionManagerTx.getCurrentSession(null);
        Integer branchId = session.getBranchId();
        String userName = session.getUserName();
        EndType force = EndType.LOGOUT;
        try {
            // Boolean.valueOf is true only for "true" in any case and false for null or any other
            // text, so "TRUE" gives LOGOUT_FORCE and "yes" or null gives LOGOUT.
            force = Boolean.valueOf(isForceStr) ? EndType.LOGOUT_FORCE : EndType.LOGOUT;
        } catch (Exception e) {
        }

        return logoutSession(session, branchId, userName, force);
    }

    @Override
    public UserStatus logout(String isForceStr, String isTerminalTimeoutStr) throws QException {
        SessionJpa session = sessionManagerTx.getCurrentSession(null);
        Integer branchId = session.getBranchId();
        String userName = session.getUserName();
        EndType force = EndType.LOGOUT;
        try {
            force = Boolean.valueOf(isForceStr) ? EndType.LOGOUT_FORCE : EndType.LOGOUT;
            // A terminal timeout overrides the force flag: ("true", "true") gives
            // TERMINAL_TIMEOUT, ("true", "no") gives LOGOUT_FORCE.
            force = Boolean.valueOf(isTerminalTimeoutStr) ? EndType.TERMINAL_TIMEOUT : force;
        } catch (Exception e) {
        }

        return logoutSession(session, branchId, userName, force);
    }

    private UserStatus logoutSession(SessionJpa session, Integer branchId, String userName, EndType endType)
        throws QException {
        CfmResult cfmResult;
        UserStatus userStatus = null;

        // With no branch on the session, no transaction runs, no events are sent and null is
        // returned.
        if (branchId != null) {

            synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
                try {
                    cfmResult = userTransaction.endUserSession(branchId, userName, endType);
                    userStatus = userStatusManager.createUserState(cfmResult);
                } catch (QException qe) {
                    // Caches are evicted before the error status is built, so that status is built
                    // after the eviction.
                    configurationManager.evictRuntimeCaches(branchId, qe);
                    // No rethrow; the error is reported in the returned status.
                    return userStatusManager.createUserState(branchId, qe);
                } catch (Throwable t) {
                    // QException is handled above, so only unchecked exceptions and errors reach
                    // here; they are rethrown after the eviction.
                    configurationManager.evictRuntimeCaches(branchId, t);
                    throw t;
                }
            }

            sendEvents(branchId, cfmResult);
        }
        return userStatus;
    }

    @Override
    public UserStatus startUserServicePointSession(final Integer branchId, final Integer servicePointLogicId)
        throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;

        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = userTransaction.startUserServicePointSession(branchId, servicePointLogicId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (QException qe) {
                configurationManager.evictRuntimeCaches(branchId, qe);
                // No rethrow; the error is reported in the returned status.
                return userStatusManager.createUserState(branchId, qe);
            } catch (Throwable t) {
                configurationManager.evictRuntimeCaches(branchId, t);
                throw t;
            }
        }

        sendEvents(branchId, cfmResult);

        return userStatus;
    }

    @Override
    public UserStatus endUserServicePointSession(final Integer branchId, final Integer servicePointLogicId)
        throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;

        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = userTransaction.endUserServicePointSession(branchId, servicePointLogicId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (QException qe) {
                // Unlike startUserServicePointSession, a failure here leaves runtime caches
                // untouched.
                return userStatusManager.createUserState(branchId, qe);
            }
        }

        sendEvents(branchId, cfmResult);

        return userStatus;
    }

    @Override
    public UserStatus setWorkProfile(final Integer branchId, final String userName, final Integer workProfileOrigId)
        throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;

        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = userTransaction.setWorkProfile(branchId, userName, workProfileOrigId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (QException qe) {
                // The error status is built from the branch's current session, not from the target
                // user.
                return userStatusManager.createUserState(branchId, qe);
            }
        }

        sendEvents(branchId, cfmResult);

        return userStatus;
    }

    @Override
    public UserStatus setWorkProfileForOtherUser(final Integer branchId, final String userName,
        final Integer workProfileOrigId) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;

        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = userTransaction.setWorkProfileForOtherUser(branchId, userName, workProfileOrigId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (QException qe) {
                return userStatusManager.createUserState(branchId, qe);
            }
        }

        sendEvents(branchId, cfmResult);

        return userStatus;
    }

    @Override
    public UserStatus clearWorkProfile(final Integer branchId, final String userName) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;

        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = userTransaction.clearWorkProfile(branchId, userName);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (QException qe) {
                return userStatusManager.createUserState(branchId, qe);
            }
        }

        sendEvents(branchId, cfmResult);

        return userStatus;
    }

    @Override
    public UserStatus cancelWaitForVisit(final Integer branchId, final Integer servicePointLogicId) throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;

        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                // Cancelling the wait maps to ending the stored next call for the service point.
                cfmResult = userTransaction.endStoreNext(branchId, servicePointLogicId);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (QException qe) {
                return userStatusManager.createUserState(branchId, qe);
            }
        }
        sendEvents(branchId, cfmResult);
        return userStatus;
    }

    protected void sendEvents(final Integer branchId, final CfmResult cfmResult) throws QException {
        // Skips the event manager when there is no result or its event list is empty.
        if (cfmResult != null && !cfmResult.getEvents().isEmpty()) {
            cfmSendEventManager.sendEvents(branchId, cfmResult);
        }
    }

    /**
     * Shared by endUserSession and forceEndUserSessionByLogout; only the EndType differs.
     */
    private UserStatus endUserSession(Integer branchId, String userName, EndType forceType)
        throws QException {
        CfmResult cfmResult;
        UserStatus userStatus;

        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                cfmResult = userTransaction.endUserSession(branchId, userName, forceType);
                userStatus = userStatusManager.createUserState(cfmResult);
            } catch (QException qe) {
                configurationManager.evictRuntimeCaches(branchId, qe);
                // No rethrow; the error is reported in the returned status.
                return userStatusManager.createUserState(branchId, qe);
            } catch (Throwable t) {
                configurationManager.evictRuntimeCaches(branchId, t);
                throw t;
            }
        }

        sendEvents(branchId, cfmResult);
        return userStatus;
    }

    @Override
    public void addGenericStaffEvent(Integer branchId, String userName, String eventName,
        Map<String, String> parameters) throws QException {
        CfmResult cfmResult;

        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            // Nothing is caught here: a QException reaches the caller, and no UserStatus is built.
            cfmResult = userTransaction.addGenericStaffEvent(branchId, userName, eventName, parameters);
        }

        // Sent after the lock is released, as in the other operations.
        sendEvents(branchId, cfmResult);
    }
}
