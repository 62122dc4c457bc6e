/*
 * Exposes staff actions for a branch: user and service point sessions, work profiles, ending a
 * store-next wait and generic staff events. Each action goes to SessionManager or
 * WorkProfileManager. Every method first resolves an EventTime for the branch through
 * EventTimeUtil and BranchManager and passes it as the manager's first argument. Service point
 * actions first turn the caller's logic id into a Long unit id with CommonUtil.createUnitId. The
 * managers come from Spring setter injection, while EventTimeUtil starts as a default instance
 * that a setter can replace.
 */
package com.raltarel.qp.jiql.core.cfm.transactions;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.EndType;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;
import com.raltarel.qp.jiql.core.util.EventTimeUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserTransactionBean implements UserTransaction {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private SessionManager sessionManager;
    private WorkProfileManager workProfileManager;
    private BranchManager branchManager;
    /**
     * A default instance lets the bean run without injection; setEventTimeUtil, which is not
     * autowired, replaces it.
     */
    private EventTimeUtil eventTimeUtil = new EventTimeUtil();

    @Autowired
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Setter for work profile manager
     *
     * @param workProfileManager the workProfileManager to set
     */
    @Autowired
    public void setWorkProfileManager(WorkProfileManager workProfileManager) {
        this.workProfileManager = workProfileManager;
    }

    /**
     * Setter for BranchManager
     */
    @Autowired
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    @Override
    public CfmResult startUserSession(Integer branchId, String userName) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Start User Session, branch id {}, user name {}", branchId, userName);
        }
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return sessionManager.startUserSession(eventTime, branchId, userName);
    }

    @Override
    public CfmResult endUserSession(Integer branchId, String userName, EndType forceType) throws QException {
        if (log.isDebugEnabled()) {
            // forceType must not be null while debug logging is enabled, because name() is called
            // on it here. With debug off, it is handed to the session manager untouched.
            log.debug("End User Session, branch id {}, user name {}, forced {}", branchId, userName, forceType.name());
        }
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return sessionManager.endUserSession(eventTime, branchId, userName, forceType);
    }

    @Override
    public CfmResult startUserServicePointSession(Integer branchId, Integer servicePointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Start User Service Point Session, branch id {}, service point {}", branchId, servicePointLogicId);
        }

        // The session manager takes a Long unit id built from the branch, the logic id and the
        // SERVICE_POINT type, not the Integer logic id the caller supplies.
        final Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);

        return sessionManager.startUserServicePointSession(eventTime, branchId, servicePointId);
    }


    @Override
    public CfmResult endUserServicePointSession(Integer branchId, Integer logicServicePointId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Self End User Service Point Session by user, branch id {}, service point {}", branchId, logicServicePointId);
        }

        // The unit id is built exactly as in startUserServicePointSession, from the same branch,
        // logic id and SERVICE_POINT type.
        final Long servicePointId = CommonUtil.createUnitId(branchId, logicServicePointId, UnitType.SERVICE_POINT);
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);

        return sessionManager.endUserServicePointSession(eventTime, branchId, servicePointId);

    }

    @Override
    public CfmResult setWorkProfile(Integer branchId, String userName, Integer workProfileOrigId) throws QException {
        if (log.isDebugEnabled()) {
            final Object[] debugParams = {branchId, userName, workProfileOrigId};
            log.debug("Set Work Profile, branch id {}, user name {}, work profile id {}", debugParams);
        }
        // Here the user name identifies the user being given the profile.
        // setWorkProfileForOtherUser below takes the same arguments and differs only in the
        // manager method it calls.
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return workProfileManager.setWorkProfile(eventTime, branchId, userName, workProfileOrigId);
    }

    @Override
    public CfmResult setWorkProfileForOtherUser(Integer branchId, String userName, Integer workProfileOrigId) throws QException {
        if (log.isDebugEnabled()) {
            final Object[] debugParams = {branchId, userName, workProfileOrigId};
            log.debug("Set Work Profile for other user, branch id {}, user name {}, work profile id {}", debugParams);
        }
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return workProfileManager.setWorkProfileForOtherUser(eventTime, branchId, userName, workProfileOrigId);
    }


    @Override
    public CfmResult endStoreNext(Integer branchId, Integer logicServicePointId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Cancel wait for Visit, branch id {}, service point {}", branchId, logicServicePointId);
        }

        // Ending the service point's wait for a visit addresses the service point by unit id,
        // built the same way as for the session calls.
        final Long servicePointId = CommonUtil.createUnitId(branchId, logicServicePointId, UnitType.SERVICE_POINT);
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return sessionManager.endStoreNext(eventTime, branchId, servicePointId);
    }

    public void setEventTimeUtil(EventTimeUtil eventTimeUtil) {
        this.eventTimeUtil = eventTimeUtil;
    }

    @Override
    public CfmResult addGenericStaffEvent(Integer branchId, String userName, String eventName, Map<String, String> parameters) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add generic staff event, branch id {}, user name {}, event name {}", branchId, userName, eventName);
        }
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        // The parameters map is passed through as given; this class does not inspect or change it.
        return sessionManager.addGenericStaffEvent(eventTime, branchId, userName, eventName, parameters);
    }

    @Override
    public CfmResult clearWorkProfile(Integer branchId, String userName) throws QException {
        if (log.isDebugEnabled()) {
            final Object[] debugParams = {branchId, userName};
            log.debug("Clear work profile, branch id {}, user name {}", debugParams);
        }
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        // Unlike setWorkProfile, no profile id is given; the manager receives only the event time,
        // branch and user.
        return workProfileManager.clearWorkProfile(eventTime, branchId, userName);
    }


}
