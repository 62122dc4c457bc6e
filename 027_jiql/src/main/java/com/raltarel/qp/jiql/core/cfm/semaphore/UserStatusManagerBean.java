/*
 * Builds UserStatus objects for connectors from a CfmResult, first filling in any missing service
 * point, work profile and current visit from the ids held on the result's session. The error
 * variants start from the branch's current session, loaded without validation, and pass the
 * exception to UserStatusUtil, in one case after converting it into a visit state. Every variant
 * formats dates with a pattern read once from a system parameter and kept in a static field shared
 * by all instances.
 */
package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.ServicePointManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.connectors.transformers.UserStatusUtil;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;

import org.springframework.beans.factory.annotation.Autowired;

public class UserStatusManagerBean implements UserStatusManager {

    /**
     * Shared by all instances and public; while it is null, the next getDateTimeFormat call reads
     * the system parameter again.
     */
    public static String dateTimeFormat = null;

    private SessionManager sessionManager;
    private ServicePointManager servicePointManager;
    private VisitManager visitManager;
    private WorkProfileManager workProfileManager;
    private SystemParameterCache systemParameterCache;

    @Autowired
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Autowired
    public void setServicePointManager(ServicePointManager servicePointManager) {
        this.servicePointManager = servicePointManager;
    }

    @Autowired
    public void setVisitManager(VisitManager visitManager) {
        this.visitManager = visitManager;
    }

    @Autowired
    public void setWorkProfileManager(WorkProfileManager workProfileManager) {
        this.workProfileManager = workProfileManager;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    /**
     *
     * @param cfmResult The cfmResult
     * @return The userStatus without an error
     */
    @Override
    public UserStatus createUserState(CfmResult cfmResult) throws QException {
        // Fills the caller's CfmResult in place, so the caller also sees the filled fields.
        updateCfmResult(cfmResult);
        return UserStatusUtil.createUserStatus(cfmResult, getDateTimeFormat());
    }

    /**
     * @param branchId The branch id
     * @param qe The exception
     * @return The userStatus
     * @throws QException
     */
    @Override
    public UserStatus createUserState(Integer branchId, QException qe) throws QException {
        // The session is looked up by branch id alone, so the error status shows what that session
        // holds, not the failed operation's result.
        SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(branchId);
        CfmResult cfmResult = new CfmResult(session);
        updateCfmResult(cfmResult);
        return UserStatusUtil.createUserStatus(cfmResult, qe, getDateTimeFormat());
    }

    @Override
    public UserStatus createUserStatusDeriveVisitState(Integer branchId, QException qe) throws QException {
        SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(branchId);
        CfmResult cfmResult = new CfmResult(session);
        updateCfmResult(cfmResult);
        // Differs from createUserState only in passing the exception through
        // changeExceptionToVisitState first.
        return UserStatusUtil.createUserStatus(cfmResult, UserStatusUtil.changeExceptionToVisitState(qe),
            getDateTimeFormat());
    }

    /**
     * Only null fields are filled, so values set by the transaction are kept; with no session,
     * nothing is filled.
     */
    private void updateCfmResult(CfmResult cfmResult) throws QException {
        if (cfmResult.getSession() != null) {
            if (cfmResult.getServicePoint() == null) {
                cfmResult.setServicePoint(getTinyServicePoint(cfmResult.getSession()));
            }
            if (cfmResult.getWorkProfile() == null) {
                cfmResult.setWorkProfile(getTinyWorkProfile(cfmResult.getSession()));
            }
            if (cfmResult.getCurrentVisit() == null) {
                cfmResult.setCurrentVisit(getVisit(cfmResult.getSession()));
            }
        }
    }

    private ServicePointJpa getTinyServicePoint(SessionJpa sessionJpa) throws QException {
        // A session without a service point id leaves the result's service point null.
        if (sessionJpa.getServicePointId() != null) {
            return servicePointManager.getTinyServicePoint(sessionJpa.getServicePointId());
        } else {
            return null;
        }
    }

    private WorkProfileJpa getTinyWorkProfile(SessionJpa sessionJpa) throws QException {
        if (sessionJpa.getWorkProfileId() != null) {
            return workProfileManager.getTinyWorkProfile(sessionJpa.getWorkProfileId());
        } else {
            return null;
        }
    }

    private VisitJpa getVisit(SessionJpa sessionJpa) throws QException {
        if (sessionJpa.getVisitId() != null) {
            return visitManager.getVisit(sessionJpa.getVisitId());
        } else {
            return null;
        }
    }


    /**
     * The first call loads the value and later calls reuse it; if the parameter's value is null,
     * the field stays null and is loaded again on every call.
     */
    protected String getDateTimeFormat() throws QException {
        if (dateTimeFormat == null) {
            dateTimeFormat = systemParameterCache
                .getSystemParameter("general.connector.date.time.format").getValue();
        }
        return dateTimeFormat;
    }

}
