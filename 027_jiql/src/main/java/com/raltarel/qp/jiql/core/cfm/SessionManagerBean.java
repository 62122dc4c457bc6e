/*
 * Keeps one stored CFM session record per signed-in user or anonymous unit in SessionDao, and
 * drives it through its life: loading or creating it for the current security subject, moving it
 * between branches, starting and ending user sessions and service-point sessions, and resetting or
 * deleting whole branches. The session id comes from SecurityUtil: named users use their user id
 * and anonymous callers (user id 0) use the current unit id. Most public operations follow the
 * same path: load the session, run helpers that end visits, service-point sessions or user
 * sessions, merge each helper's CfmResult into one composite result, then persist through
 * updateSession. A static set of user ids stops two threads from ending the same user at once.
 * Per-branch lock objects serialize branch-wide resets, visit clearing, user deletion and session
 * expiry, and expiry runs inside a Spring TransactionTemplate.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserState;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.event.StaffEventType;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.UserManager;
import com.raltarel.qp.jiql.core.cfm.cache.SessionManagerBeanCache;
import com.raltarel.qp.jiql.core.cfm.displayqueue.BranchSemaphoreMap;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.domain.SessionDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventJpa;
import com.raltarel.qp.jiql.core.stat.TransactionIdUtil;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;
import com.raltarel.qp.jiql.core.util.EventTimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Collaborators are injected through setters; setTransactionManager must have run before init or
 * expireSession, because both go through transactionTemplate.
 */
public class SessionManagerBean implements SessionManager {
        
    private static final Logger log = LoggerFactory.getLogger(SessionManagerBean.class);
    /**
     * User ids whose end-of-session processing is in progress. The field is static, so every
     * instance shares it, and access is guarded by synchronizing on the set itself. endUserSession
     * adds the id before it works and removes it in a finally block, so a second concurrent end
     * for the same user returns null instead of producing duplicate end events.
     */
    protected static Set<Integer> ongoingEndUserSessions = new HashSet<Integer>();
    private TransactionTemplate transactionTemplate;
    /**
     * Supplies one lock object per branch id. removeVisitsFromSessions, resetSessions,
     * deleteUserSession and expireSession synchronize on it so their branch-wide changes do not
     * interleave. The map belongs to this instance.
     */
    private BranchSemaphoreMap branchSemaphoreMap = new BranchSemaphoreMap();
    private SessionDao sessionDao;
    private ServicePointEventDao servicePointEventDao;
    private BranchManager branchManager;

    private CfmSendCommandManagerBean cfmSendCommandManagerBean;
    private CfmSendEventManager cfmSendEventManager;
    private ServicePointManager servicePointManager;
    private VisitManager visitManager;
    private UserManager userManager;
    private ConfigurationManager configurationManager;
    private StaffEventManagerBean staffEventManagerBean;
    private SessionManagerBeanCache sessionManagerBeanCache;
    private SystemManager systemManager;
    /**
     * These helpers are created inline rather than injected; only eventTimeUtil can be swapped
     * later, through setEventTimeUtil.
     */
    private UserStateUtil userStateUtil = new UserStateUtil();
    private EventTimeUtil eventTimeUtil = new EventTimeUtil();
    private TransactionIdUtil transactionIdUtil = new TransactionIdUtil();
    private SystemParameterCache systemParameterCache;

    /**
     * Because the field is static, this replaces the set for every instance; endUserSession locks
     * whichever set is current when it runs.
     */
    protected static void setOngoingEndUserSessions(Set<Integer> ongoingEndUserSessions) {
        SessionManagerBean.ongoingEndUserSessions = ongoingEndUserSessions;
    }

    /**
     * Clears store-next state from stored sessions at startup in its own transaction. Any failure
     * is logged and swallowed so startup carries on, and if the callback returns normally the
     * template commits.
     */
    public void init() {
        this.transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                    // Runs before any user request touches the sessions, so no session starts out
                    // marked as being in store next.
                    sessionDao.updateSessionsInStoreNext();
                } catch (Exception e) {
                    log.error("Failed to remove users from store next at restart of agent", e);
                }
            }
        });
    }

    public void setCfmSendEventManager(CfmSendEventManager cfmSendEventManager) {
        this.cfmSendEventManager = cfmSendEventManager;
    }

    @Autowired
    public void setCfmSendCommandManagerBean(CfmSendCommandManagerBean cfmSendCommandManagerBean) {
        this.cfmSendCommandManagerBean = cfmSendCommandManagerBean;
    }

    public void setServicePointManager(ServicePointManager servicePointManager) {
        this.servicePointManager = servicePointManager;
    }
            
    public void setSessionDao(SessionDao sessionDao) {
        this.sessionDao = sessionDao;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }
    
    public void setVisitManager(VisitManager visitManager) {
        this.visitManager = visitManager;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    /**
     * Builds a TransactionTemplate with default settings around the manager; init and
     * expireSession rely on it.
     */
    @Autowired
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /**
     * Loads or creates the subject's session and fills in only a missing time zone. Unlike
     * getCurrentSession it does no branch validation and never moves the session to the requested
     * branch.
     */
    @Override
    public SessionJpa getCurrentSessionWithoutValidation(Integer branchId) throws QException {
        SessionJpa session = getSession(branchId);
        updateTimeZoneIfNeeded(branchId, session);
        return session;
    }

    /**
     * When the stored branch differs from the requested one, a session holding a visit throws
     * E8024 and a session with a started user state throws E8096, both carrying the requested and
     * stored branch ids. Otherwise, including when the user state is null, updateSessionIfNeeded
     * moves the session. Example: stored branch 3, request for branch 5, no visit, state
     * NO_STARTED_USER_SESSION: the branch becomes 5, the time zone is cleared and the row is
     * saved.
     */
    @Override
    public SessionJpa getCurrentSession(Integer branchId) throws QException {
        SessionJpa session = getSession(branchId);
        if (session.getBranchId() != null && !session.getBranchId().equals(branchId)) {
            if (session.getVisitId() != null) {
                throw new QException(QExceptionCode.E8024,
                        new String[]{branchId.toString(), session.getBranchId().toString()});
            } else if (session.getUserState() != null && !UserState.NO_STARTED_USER_SESSION.equals(session.getUserState())) {
                throw new QException(QExceptionCode.E8096,
                        new String[]{branchId.toString(), session.getBranchId().toString()});
            }
        }
        updateSessionIfNeeded(branchId, session);
        return session;
    }


    /**
     * Looks the session up by the id from getCfmSessionId and creates it if absent. For anonymous
     * callers (user id 0) it first searches the branch for sessions whose service point equals
     * that id. Exactly one match is reused; zero or several matches lead to a fresh session with
     * the unit id. Named users get a new session whenever none is stored under their user id.
     */
    protected SessionJpa getSession(Integer branchId) throws QException {
        Integer userId = getUserId();
        Long sessionId = getCfmSessionId(userId);
        // The DAO returns an untyped entity, so the cast assumes every row under this id is a
        // SessionJpa.
        SessionJpa currentSession = (SessionJpa) sessionDao.findById(sessionId);
        if (currentSession == null) {
            if (userId==0) {
                List<SessionJpa> servicePointSessions = sessionDao.findSessionsByBranchAndServicePoint(branchId, sessionId);
                if (servicePointSessions.size() == 0) {
                    currentSession = createNewSession(branchId, sessionId, userId);
                } else if (servicePointSessions.size() == 1) {
                    currentSession = servicePointSessions.get(0);
                } else  {
                    currentSession = createNewSession(branchId, sessionId, userId);
                }
            } else {
                currentSession = createNewSession(branchId, sessionId, userId);
            }
        }
        return currentSession;
    }

    /**
     * Persists only when something changed. Because || short-circuits, a branch move skips
     * updateTimeZone here, so the time zone that the move cleared stays null in this save until a
     * later updateTimeZone call fills it.
     */
    private void updateSessionIfNeeded(Integer branchId, SessionJpa currentSession) throws QException {
        if (isBranchChangeNeededForSession(branchId, currentSession) || updateTimeZone(branchId, currentSession)) {
            sessionDao.update(currentSession);
        }
    }

    /**
     * A session is saved only when its time zone was actually filled, which avoids a write on
     * every lookup.
     */
    private void updateTimeZoneIfNeeded(Integer branchId, SessionJpa currentSession) throws QException {
        if (updateTimeZone(branchId, currentSession)) {
            sessionDao.update(currentSession);
        }
    }

    /**
     * Makes sure the session's "unitId" parameter equals the requested unitId, writing to the
     * store only when the value is missing or different. Example: a stored Integer 12 converts to
     * 12L and equals a request for 12L, so nothing is written; a stored 12 against a request for
     * 15 stores 15 and saves. If a value is already stored, unitId must be non-null, because
     * equals is called on it.
     */
    @Override
    public SessionJpa getCurrentSession(Integer branchId, Long unitId) throws QException {
        SessionJpa currentSession = getCurrentSessionWithoutValidation(branchId);
        Object savedUnitId = currentSession.getParameter("unitId");
        // Any Number type is converted to Long so that values saved as Integer still compare
        // equal; a stored value that is not a Number becomes null and is therefore overwritten.
        Long savedEntryPointId = savedUnitId instanceof Number ? Long.valueOf(((Number) savedUnitId).longValue()) : null;
        
        if (savedUnitId == null || !unitId.equals(savedEntryPointId)) {
            currentSession.addParameter("unitId", unitId);
            sessionDao.update(currentSession);
        }
        return currentSession;
    }
    
    /**
     * The literal principal name "anonymous" maps to user id 0, which the rest of the class treats
     * as the anonymous marker; every other name is resolved through UserManager.
     */
    private Integer getUserId() throws QException {
        String userName = SecurityUtil.getCurrentUserName();
        if ("anonymous".equals(userName)) {
            return 0;
        } else {
            return userManager.getUserIdForUserName(userName);
        }
    }

    /**
     * Example: user id 42 gives session id 42, while an anonymous caller gets the unit id held in
     * the current security session. userId must not be null, because the comparison with 0 unboxes
     * it.
     */
    public Long getCfmSessionId(Integer userId) throws QException {
        Long sessionId = 0L;
        if (0==(userId)) {
            sessionId = (SecurityUtil.getCurrentUnitId());
        } else {
            sessionId = userId.longValue();
        }
        return sessionId;

    }

    /**
     * Fills the time zone from the branch only when a branch is given and none is stored yet. It
     * returns whether the caller needs to persist; nothing is saved here.
     */
    private boolean updateTimeZone(Integer branchId, SessionJpa currentSession) throws QException {
        boolean isUpdateNeeded = false;
        if (branchId != null && currentSession.getTimeZone() == null) {
            currentSession.setTimeZone(branchManager.getTimeZoneForBranch(branchId));
            isUpdateNeeded = true;
        }

        return isUpdateNeeded;
    }

    /**
     * Changes the in-memory session only: it sets the new branch, clears the time zone so it will
     * be looked up again for the new branch, and tells the cache which branch the session left.
     * The caller saves the session.
     */
    private boolean isBranchChangeNeededForSession(Integer branchId, SessionJpa currentSession)
            throws QException {
        boolean isUpdateNeeded = false;
        if(hasBranchChanged(branchId, currentSession)) {
            Integer oldBranchId = currentSession.getBranchId();
            currentSession.setBranchId(branchId);
            currentSession.setTimeZone(null);
            isUpdateNeeded = true;
            sessionManagerBeanCache.branchChanged(currentSession, oldBranchId);
        }
        return isUpdateNeeded;
    }

    /**
     * A null branchId never counts as a change. A session with no stored branch counts as changed
     * for any non-null branch. A session that still holds a visit cannot switch branches, which
     * raises E8024.
     */
    private boolean hasBranchChanged(Integer branchId, SessionJpa currentSession) throws QException {
        boolean hasBranchChanged = false;
        if (branchId != null && (currentSession.getBranchId() == null || !currentSession.getBranchId().equals(branchId))) {
            if (currentSession.getVisitId() != null) {
                throw new QException(QExceptionCode.E8024,
                        new String[]{branchId.toString(), currentSession.getBranchId().toString()});
            }
            hasBranchChanged = true;
        }
        return hasBranchChanged;
    }

    /**
     * Synchronized on this instance so that creations through this bean run one at a time. Id,
     * user, user name and branch must be set before updateSessionParameters, because the "unitId"
     * parameter is derived from the id and user id.
     */
    public synchronized SessionJpa createNewSession(Integer branchId, Long sessionId, Integer userId) throws QException {
        SessionJpa currentSession = new SessionJpa();
        currentSession.setId(sessionId);
        currentSession.setUserId(userId);
        currentSession.setUserName(SecurityUtil.getCurrentUserName());

        currentSession.setBranchId(branchId);
        updateSessionParameters(currentSession);
        try {
            // If the insert fails, for example because another node stored the same id first,
            // verifySessionCreationCongestion decides whether that failure matters.
            sessionDao.create(currentSession);
        } catch (QException e) {
            // When the row turns out to exist, the in-memory object built here is returned, not
            // the stored row, so its parameters may differ from what the other writer saved.
            verifySessionCreationCongestion(sessionId, e);
        }
        return currentSession;
    }

    /**
     * Re-reads the id after a failed create. The original exception is rethrown only when no row
     * exists, so a duplicate-insert race counts as success. Errors from the re-read are dropped,
     * which keeps the create error as the one reported.
     */
    private void verifySessionCreationCongestion(Long sessionId, QException e) throws QException {
        SessionJpa verifiedSession = null;
        try {
            verifiedSession = (SessionJpa) sessionDao.findById(sessionId);
        } catch (QException findException) {
            // this failure is ignored
        }
        if (verifiedSession == null) {
            throw e;
        }
        log.debug("Some other process beat us in creating the session. Anyway the session [{}] is created.");
    }

    @Override
    public void updateSession(SessionJpa sessionJpa) throws QException {
        sessionDao.update(sessionJpa);
    }

    /**
     * Only the cache is told about the work-profile change; the session row itself is not saved
     * here.
     */
    @Override
    public void updateWorkProfileCache(SessionJpa sessionJpa, Integer oldWorkProfileId) throws QException {
        sessionManagerBeanCache.updateWorkProfile(sessionJpa, oldWorkProfileId);
    }

    /**
     * Order matters: the session is loaded without validation, sessions on the old branch are
     * ended while the row still holds the old branch id, and only then is the session moved and
     * saved. The user session is started with no service point. The last argument is the
     * old-branch result, which is null when the branch did not change.
     */
    @Override
    public CfmResult startUserSession(EventTime eventTime, Integer branchId, final String userName)
            throws QException {
        SessionJpa session = getSession(branchId);
        CfmResult endSessionsOnOtherBranch = endUserAndServicePointSessionIfBranchHasChanged(eventTime, branchId, session);
        updateSessionIfNeeded(branchId, session);
        CfmResult startSession = startUserSession(eventTime, session, null);
        return new CfmResult(session, startSession, endSessionsOnOtherBranch);
    }


    /**
     * Returns null unless the branch changes. On a change it ends the current service-point
     * session without sending its event, then ends the user session with LOGOUT. It uses
     * session.getBranchId(), which still holds the old branch because the move happens afterwards
     * in updateSessionIfNeeded. hasBranchChanged throws E8024 if a visit is still open.
     */
    protected CfmResult endUserAndServicePointSessionIfBranchHasChanged(EventTime eventTime, Integer branchId,
            SessionJpa session) throws QException {
        CfmResult result = null;
        if (hasBranchChanged(branchId, session)) {
            CfmResult endSPSessionCfmResult = endServicePointSessionIfStarted(eventTime, session.getServicePointId(), session, false);
            CfmResult endStaffSessionCfmResult = endUserSession(eventTime, session.getBranchId(), session, EndType.LOGOUT);
            result = new CfmResult(session, endSPSessionCfmResult, endStaffSessionCfmResult);
        }
        return result;
    }

    /**
     * Goes through getCurrentSession, so branch validation and moving apply. The value is saved to
     * the store first and then pushed into the cache, so a failed save leaves the cache untouched.
     */
    @Override
    public CfmResult setUserSessionParameter(Integer branchId, String userName, String name, String value)
            throws QException {
        SessionJpa session = getCurrentSession(branchId);

        session.addParameter(name, value);
        updateSession(session);
        sessionManagerBeanCache.updateSessionParameters(session);
        return new CfmResult(session);
    }

    /**
     * LOGOUT_BY_OTHER_USER finds the named user's session on the branch and throws E8088 if there
     * is none. Every other end type works on the caller's own session. HIJACKED also requires the
     * caller's user name to match userName, ignoring case, or it throws E8087. Other types end the
     * caller's session whatever userName holds.
     */
    @Override
    public CfmResult endUserSession(EventTime eventTime, Integer branchId, String userName, EndType forceType)
            throws QException {
        SessionJpa session = null;
        CfmResult cfmResult = null;

        if (forceType.equals(EndType.LOGOUT_BY_OTHER_USER)) {
            session = sessionDao.findAnySessionByBranchAndUserName(branchId, userName);
            if (session == null) {
                log.debug("No session found for user: {}", userName);
                throw new QException(QExceptionCode.E8088, new String[]{userName});
            }
        } else {
            session = getCurrentSessionWithoutValidation(branchId);
            if (forceType.equals(EndType.HIJACKED) && !session.getUserName().equalsIgnoreCase(userName)) {
                log.debug("User {} tried to log out another user: {} ", session.getUserName(), userName);
                throw new QException(QExceptionCode.E8087, new String[]{userName});
            }
        }

        cfmResult =  endUserSession(eventTime, branchId, session, forceType);

        return cfmResult;
    }

    protected CfmResult endUserSession(EventTime eventTime, Integer branchId, SessionJpa session, EndType forceType)
            throws QException {
        return endUserSession(eventTime, branchId, session, forceType, false);
    }

    /**
     * Returns null without doing anything if another thread is already ending this user. Otherwise
     * it ends any open visit first, then the service-point session with its event sent, then
     * writes the user's end event, logs out the Shiro session, and saves. The service point id is
     * read up front so the end event names the service point the session had when ending began.
     */
    protected CfmResult endUserSession(EventTime eventTime, Integer branchId, SessionJpa session, EndType forceType
            , boolean isExpireSession)
            throws QException {
        CfmResult result = null;
        Integer userId = session.getUserId();
        boolean end = false;
        // Checking and adding happen in one synchronized block, so only one thread can win the
        // slot for a given user id.
        synchronized (ongoingEndUserSessions) {
            if (!ongoingEndUserSessions.contains(userId)) {
                ongoingEndUserSessions.add(userId);
                end = true;
            }
        }
        if (end) {
            try {
                Long servicePointId = session.getServicePointId();
                CfmResult endVisitCfmResult = endCurrentVisit(eventTime, branchId, session, forceType);
                CfmResult endServicePointSessionCfmResult = endServicePointSessionIfStarted(eventTime, servicePointId, session, true);
                CfmResult endUserSessionCfmResult = createEndEventForUser(eventTime, session, servicePointId, forceType);
               
                logoutShiroSession(session, forceType, isExpireSession);

                updateSession(session);

                result = new CfmResult(session, endVisitCfmResult, endServicePointSessionCfmResult,
                        endUserSessionCfmResult);
            } finally {
                synchronized (ongoingEndUserSessions) {
                    ongoingEndUserSessions.remove(userId);
                }
            }
        }
        return result;
    }
    
    /**
     * The event name must not be a built-in staff event type, and the caller's session must belong
     * to userName (ignoring case), or E8088 is thrown. Parameters are set on the event after
     * createAddGenericStaffEvent returns; a null map adds none. The result carries no service
     * point.
     */
    @Override
    public CfmResult addGenericStaffEvent(EventTime eventTime, Integer branchId, String userName, String eventName,
            Map<String, String> parameters) throws QException {
        validateGenericEventName(eventName);

        SessionJpa session = getCurrentSession(branchId);
        if (!session.getUserName().equalsIgnoreCase(userName)) {
            log.debug("User {} tried to create staff events on another user: {} ", session.getUserName(), userName);
            throw new QException(QExceptionCode.E8088, new String[]{userName});
        }

        StaffEventJpa genericEvent = staffEventManagerBean.createAddGenericStaffEvent(eventTime, session, eventName);

        if (parameters != null) {
            for (String key : parameters.keySet()) {
                genericEvent.setParameter(key, parameters.get(key));
            }
        }
        return new CfmResult(session, genericEvent, null);
    }

    /**
     * valueOf succeeds only for built-in type names, and in that case E8099 is thrown; that
     * QException is not caught by the IllegalArgumentException handler. Names are upper-cased
     * first, so matching ignores case. eventName must be non-null.
     */
    private void validateGenericEventName(String eventName) throws QException {
        try {
            StaffEventType.valueOf(eventName.toUpperCase());
            throw new QException(QExceptionCode.E8099, new String[]{eventName});
        } catch (IllegalArgumentException e) {
            // not a built-in staff event type, so the name is allowed
        }
    }

    /**
     * Returns null for a null id without calling the service point manager, so events started
     * without a service point carry none.
     */
    private ServicePointJpa getServicePoint(Long servicePointId) throws QException {
        ServicePointJpa tinyServicePoint = null;
        if (servicePointId != null) {
            tinyServicePoint = servicePointManager.getTinyServicePoint(servicePointId);
        }
        return tinyServicePoint;
    }

    /**
     * For LOGOUT and for session expiry the Shiro session is left as it is. For other end types
     * the stored "shiroSID" is used to look up the Shiro session, and its subject is logged out if
     * the session is still found; a missing id or session is skipped.
     */
    private void logoutShiroSession(SessionJpa session, EndType forceType, boolean isExpireSession) {
        if (!forceType.equals(EndType.LOGOUT) && !isExpireSession) {
            Serializable sessionToken = session.getParameter("shiroSID");
            if ( sessionToken != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Logging out user {} with session id {}", session.getUserName(), sessionToken);
                }
                Session shiroSession = SecurityUtil.getSessionWithoutValidation(sessionToken);
                if (shiroSession != null) {
                    SecurityUtil.getSubject(shiroSession).logout();
                }
            }
        }
    }

    /**
     * Steps run in a fixed order: load the session, end sessions on the old branch, move and save
     * it, point the security session's unit id at the service point, end other users where the
     * service point allows only one, start the user session if it has not started, end the session
     * on any previous service point, start the new service-point session, then add the user to the
     * cache. Each step's result is bundled into the returned CfmResult.
     */
    @Override
    public CfmResult startUserServicePointSession(EventTime eventTime, Integer branchId, Long servicePointId) throws QException {
        SessionJpa session = getSession(branchId);
        CfmResult endSessionsOnOtherBranchCfmResult = endUserAndServicePointSessionIfBranchHasChanged(eventTime, branchId, session);
        updateSessionIfNeeded(branchId, session);
        SecurityUtil.updateSessionUnitId(servicePointId);
        CfmResult endOtherUserServicePointSessionCfmResult = endOtherUserOnServicePointWhenSingleSession(eventTime, branchId, servicePointId, session);
        CfmResult startUserSessionCfmResult = startUserSession(eventTime, session, servicePointId);
        CfmResult endSessionOnOtherServicePointCfmResult = endUserSessionOnOtherServicePoint(eventTime, servicePointId, session);
        CfmResult startUserServicePointSessionCfmResult = createStartUserServicePointSessionEvent(eventTime, session, servicePointId);
        sessionManagerBeanCache.addUserToCache(session);

        return new CfmResult(session, startUserServicePointSessionCfmResult,
                endOtherUserServicePointSessionCfmResult,
                startUserSessionCfmResult,
                endSessionOnOtherServicePointCfmResult,
                endSessionsOnOtherBranchCfmResult);
    }


    /**
     * The service point must exist, or E8053 is thrown with its logical id from
     * CommonUtil.getUnitLogicId. Other users are ended only when the service point is flagged
     * single-session or the caller is anonymous; otherwise this returns null.
     */
    protected CfmResult endOtherUserOnServicePointWhenSingleSession(EventTime eventTime, Integer branchId, Long servicePointId,
            SessionJpa currentSession) throws QException {
        ServicePointJpa servicePoint = servicePointManager.getServicePoint(servicePointId);
        CfmResult cfmResult = null;
        if (servicePoint == null) {
            throw new QException(QExceptionCode.E8053,
                    new String[]{Integer.valueOf(CommonUtil.getUnitLogicId(servicePointId)).toString()});
        }
        Serializable singleSession = servicePoint.getParameter("singleSession");
        if(servicePointInSingleSessionOrWithAnonymousUser(currentSession, singleSession)) {
            cfmResult = endUserSessionsForOtherUsers(eventTime, branchId, servicePointId, currentSession);
        }
        return cfmResult;
    }

    /**
     * The "singleSession" parameter is cast to Boolean, so it must hold a Boolean when present. An
     * anonymous session (user id 0) always qualifies.
     */
    protected boolean servicePointInSingleSessionOrWithAnonymousUser(SessionJpa currentSession,
            Serializable singleSession) {
        return (singleSession != null && (Boolean) singleSession) || currentSession.getUserId().equals(0);
    }

    /**
     * Ends, as HIJACKED, every other session found on the branch and service point, merging only
     * results that carry events. The returned result is never null, even when nothing ended. If an
     * other session holds a visit, E8047 is thrown, and sessions handled before it in the list
     * stay ended.
     */
    protected CfmResult endUserSessionsForOtherUsers(EventTime eventTime, Integer branchId, Long servicePointId,
            SessionJpa currentSession) throws QException {
        List<SessionJpa> otherSessions = getStartedSessions(branchId, servicePointId);
        CfmResult cfmResult = new CfmResult(currentSession);
        if (otherSessions != null) {
            for (SessionJpa otherSession : otherSessions) {
                // Comparing primitive longs is needed because == on two Long objects compares
                // references.
                if (otherSession.getId().longValue() != currentSession.getId().longValue()) {
                    CfmResult cfmResultForEndUserSession = endUserSessionForOtherUser(eventTime, currentSession, otherSession);
                    if (cfmResultForEndUserSession != null && cfmResultForEndUserSession.getEvents() != null) {
                        cfmResult.addCfmResults(cfmResultForEndUserSession);
                    }
                }
            }
        }
        return cfmResult;
    }


    /**
     * Returns null when both sessions have the same id. A session holding a visit is never ended
     * here, which raises E8047 with its user name. Otherwise the user is ended on that session's
     * own branch.
     */
    protected CfmResult  endUserSessionForOtherUser(EventTime eventTime, SessionJpa currentSession,
            SessionJpa otherSession) throws QException {
        CfmResult cfmResultForEndUserSession = null;
        if (!currentSession.getId().equals(otherSession.getId())) {
            if (otherSession.getVisitId() != null) {
                throw new QException(QExceptionCode.E8047, new String[]{otherSession.getUserName()});
            } else {
                cfmResultForEndUserSession = endUserSession(eventTime, otherSession.getBranchId(), otherSession, EndType.HIJACKED);
            }
        }
        return cfmResultForEndUserSession;
    }

    /**
     * The service-point session is ended without sending its event, and only if it is the given
     * service point. The user state is changed and the session saved either way.
     */
    @Override
    public CfmResult endUserServicePointSession(EventTime eventTime, Integer branchId, Long servicePointId) throws QException {
        SessionJpa session = getCurrentSession(branchId);
        CfmResult cfmResult = endServicePointSessionIfStarted(eventTime, servicePointId, session, false);
        userStateUtil.endUserServicePointSession(session);
        updateSession(session);
        return cfmResult;
    }

    /**
     * Acts only when the session is currently on the given service point: it ends that session
     * through the service point manager and removes the user from the cache. Otherwise it returns
     * a result holding just the session. A null servicePointId never matches.
     */
    protected CfmResult endServicePointSessionIfStarted(EventTime eventTime, Long servicePointId, SessionJpa session, boolean sendEvent) throws QException  {
        CfmResult cfmResult;
        if (isStartedUserSessionOnProvidedServicePoint(session, servicePointId)) {
            cfmResult = servicePointManager.endServicePointSession(eventTime, session, servicePointId, sendEvent);
            sessionManagerBeanCache.removeUserFromCache(session);
        } else {
            cfmResult = new CfmResult(session);
        }
        return cfmResult;
    }

    protected boolean isStartedUserSessionOnProvidedServicePoint(SessionJpa session, Long servicePointId) {
        return session.getServicePointId() != null && session.getServicePointId().equals(servicePointId);
    }

    /**
     * Returns null when the session has no visit, so callers must allow for a missing result.
     */
    protected CfmResult endCurrentVisit(EventTime eventTime, Integer branchId, SessionJpa session, EndType forceType) throws QException {
        CfmResult cfmResult = null;
        if (session.getVisitId() != null) {
            cfmResult = visitManager.endUserVisit(eventTime, branchId, session, null, forceType);
        }
        return cfmResult;
    }

    /**
     * Ends the previous service point, with its event sent, only when the session sits on a
     * different one; it returns null when there is none or it is the same one.
     */
    protected CfmResult endUserSessionOnOtherServicePoint(EventTime eventTime, Long servicePointId, SessionJpa session) throws QException {
        CfmResult cfmResult = null;
        if (session.getServicePointId() != null && !session.getServicePointId().equals(servicePointId)) {
            cfmResult = servicePointManager.endServicePointSession(eventTime, session, session.getServicePointId(), true);
        }
        return cfmResult;
    }
    
    /**
     * Starts the service-point session when isStartEventForNewServicePoint allows it, then records
     * the service point, the user state and a "unitId" parameter equal to the service point id,
     * and saves. Otherwise it returns a result holding only the session.
     */
    protected CfmResult createStartUserServicePointSessionEvent(EventTime eventTime, SessionJpa session, Long servicePointId) throws QException {
        CfmResult cfmResult = null;
        if (isStartEventForNewServicePoint(session, servicePointId)) {
            cfmResult = servicePointManager.startServicePointSession(eventTime, session, servicePointId);
            session.setServicePointId(servicePointId);
            userStateUtil.startUserServicePointSession(session);
            session.addParameter("unitId", servicePointId);
            updateSession(session);
        } else {
            cfmResult = new CfmResult(session);
        }
        return cfmResult;
    }

    /**
     * Example: a session on service point 7 asking for 7 gives true; one with no service point
     * gives true; one on 7 asking for 9 gives false.
     */
    protected boolean isStartEventForNewServicePoint(SessionJpa session, Long servicePointId) {
        if (session.getServicePointId() == null || session.getServicePointId().equals(servicePointId)) {
            return true;
        } else {
            return false;
        }
    }
        
    
    /**
     * Creates the start event only when the session has none yet, so repeated calls do not add
     * more start events. A first start gets a new staff transaction id, the service point (null
     * for a null id), the start event, the new user state and a command for the event. Parameters
     * are refreshed and the session saved on every call; a call for an already started session
     * returns null for the service point and event.
     */
    protected CfmResult startUserSession(EventTime eventTime, SessionJpa session, Long servicePointId) throws QException {
        StaffEventJpa oldUserSession = staffEventManagerBean.findUserSessionStartEvent(session);
        StaffEventJpa newUserSession = null;
        ServicePointJpa servicePoint = null;
        if (oldUserSession == null) {
            session.setStaffTransactionId(transactionIdUtil.getNewTransactionId());
            servicePoint = getServicePoint(servicePointId);
            newUserSession = staffEventManagerBean.createUserSessionStart(eventTime, session, servicePoint);
            userStateUtil.startUserSession(session);
            cfmSendCommandManagerBean.sendCommandForStaffEvent(newUserSession);
        }
        updateSessionParameters(session);
        updateSession(session);
        return new CfmResult(session, servicePoint, newUserSession);
    }

    
    /**
     * Refreshes the session's "firstName", "lastName", "lc", "shiroSID" and "unitId" parameters.
     * Named users take names from the security context first and then from their Account, with a
     * logged error when neither has a value. The locale comes from the security context, falling
     * back to the account. Anonymous sessions get no names and use the system locale.
     */
    public void updateSessionParameters(SessionJpa session) {
        boolean isAnonymous = "anonymous".equals(session.getUserName());
        // getAccount is skipped for anonymous sessions because there is no account to read.
        String locale = isAnonymous ? getAnonymousLocale() : SecurityUtil.getLocale();
        if (!isAnonymous) {
            Account account = getAccount(session.getUserName());
            if (SecurityUtil.getFirstName() != null) {
                session.addParameter("firstName", SecurityUtil.getFirstName());
            } else if (account != null) {
                session.addParameter("firstName", account.getFirstName());
            } else {
                log.error("Could not set user first name for "+session.getUserName());
            }
            if (SecurityUtil.getLastName() != null) {
                session.addParameter("lastName", SecurityUtil.getLastName());
            } else if (account != null) {
                session.addParameter("lastName", account.getLastName());
            } else {
                log.error("Could not set user last name for "+session.getUserName());
            }
            if (locale == null){
                if(account != null && account.getLocale() != null) {
                    // Only the part before the first ":" is kept; for example, an account locale
                    // of "de:AT" gives "de".
                    String[] localeParts = account.getLocale().split(":");
                    locale = localeParts[0];
                } else {
                    log.error("Could not set user locale for "+session.getUserName());
                }
            }
        }
            // "lc" may be stored as null when no source supplied a locale; the Shiro session id is
            // saved again on each call, which keeps expiry matching current.
            session.addParameter("lc", locale);
            session.addParameter("shiroSID", SecurityUtil.getShiroSessionId());

            //Anonymous sessions use the session id as unitId, user sessions start with 0
            //When a user connects to a servicePoint the unitId will be replaced with the servicePoint id
            if(0 ==session.getUserId()) {
                session.addParameter("unitId", session.getId());
            } else {
                session.addParameter("unitId", 0L);
            }
    }
        
    /**
     * Reads the general.system.locale system parameter and falls back to English ("en") if the
     * lookup throws.
     */
    private String getAnonymousLocale() {
        try {
            return systemParameterCache.getSystemParameter("general.system.locale").getValue();
        } catch (QException e) {
            log.error("Unable to resolve general system locale, defaulting to en");
            return Locale.ENGLISH.getLanguage();
        }
        
    }

    /**
     * A failed lookup is logged and returns null, and callers treat that the same as having no
     * account.
     */
    protected Account getAccount(String userName) {
        Account account = null;
        try {
            account = userManager.getAccount(userName);
        } catch (QException e) {
            log.error("Failed to get account for user: "+userName, e);
        }
        return account;
    }

    /**
     * Returns null and sends nothing if the session never logged a start event. Otherwise it
     * builds the end event with the end type as "sessionOutcome", the user's names and the
     * session's unit id, sends its command, deletes the session's staff events and moves the user
     * state to ended.
     */
    protected CfmResult createEndEventForUser(EventTime eventTime, SessionJpa session, Long servicePointId, EndType endType) throws QException {

        log.debug("Creating end user event for user [{}] with sessionId [{}]", session.getUserName(), session.getId());

        StaffEventJpa userSessionStartEvent = staffEventManagerBean.findUserSessionStartEvent(session);
        CfmResult cfmResult = null;
        if (userSessionStartEvent != null) {
            ServicePointJpa servicePoint = getServicePoint(servicePointId);
            StaffEventJpa userSessionEndEvent = staffEventManagerBean.createUserSessionEnd(eventTime, session, servicePoint);
            userSessionEndEvent.setParameter("sessionOutcome", endType.toString());
            String firstName = getUserFirstName(session);
            String lastName = getUserLastName(session);

            userSessionEndEvent.setParameter("firstName", firstName);
            userSessionEndEvent.setParameter("lastName", lastName);

            // updateSessionParameters sets "unitId" for every session created here, so the value
            // is present; a missing or non-Number value would throw here.
            Long unitId = ((Number) session.getParameter("unitId")).longValue();
            userSessionEndEvent.setUnitId(unitId);
            cfmSendCommandManagerBean.sendCommandForStaffEvent(userSessionEndEvent);
            // The staff events are removed only after the end command is sent, because the end
            // event was built from the session's state first.
            staffEventManagerBean.deleteBySession(session);
            userStateUtil.endUserSession(session);
            cfmResult = new CfmResult(session, servicePoint, userSessionEndEvent);
        }
        return cfmResult;
    }

    /**
     * Holds the branch lock while clearing the visit id on each session of the branch one by one.
     * Failures while listing, or on a single session, are logged and skipped, so one bad row does
     * not stop the rest.
     */
    @Override
    public void removeVisitsFromSessions(Integer branchId) {
        if (log.isDebugEnabled()) {
            log.debug("Clearing visits from branch with id [{}]", branchId);
        }
        CfmResult cfmResult = null;
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            List<SessionJpa> sessions = getSessionsIgnoringExceptions(branchId);
            for (SessionJpa session : sessions) {
                removeVisitFromSessionIgnoringException(session, branchId);
            }
        }
    }

    private void removeVisitFromSessionIgnoringException(SessionJpa session, Integer branchId) {
        try {
            session.setVisitId(null);
            sessionDao.update(session);
        } catch (QException e) {
            Long sessionId = session != null ? session.getId() : null;
            log.error("Could not remove visit from session with id: " + sessionId + " for branch with id: " + branchId, QException.getQPStackTrace(e));
        }
    }

    private List<SessionJpa> getSessionsIgnoringExceptions(Integer branchId) {
        try {
            return sessionDao.findSessionsByBranch(branchId);
        } catch (QException e) {
            log.error("Could not get sessions for branch with id: " + branchId, QException.getQPStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * Holds the branch lock while it ends each session's user session, then resets the branch
     * cache, deletes the branch's service-point and staff events and resets user state and visit
     * ids in bulk. Each cleanup step catches its own errors, so a failure in one still lets the
     * next run. Events are sent without MI or statistics once the lock is released. The result is
     * null when no session produced events.
     */
    @Override
    public CfmResult resetSessions(EventTime eventTime, Integer branchId, boolean deleteSessions, EndType endType) {
        CfmResult cfmResult = null;
        if (log.isDebugEnabled()) {
            log.debug("Resetting branch with id [{}]", branchId);
        }
        
        synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
            try {
                List<SessionJpa> sessions = sessionDao.findSessionsByBranch(branchId);
                for (SessionJpa session : sessions) {
                    CfmResult resetUserCfmResult = resetUserSession(eventTime, session, deleteSessions, endType);
                    // The first result with events becomes the accumulator and later ones are
                    // merged into it, so results without events are never kept.
                    if (resetUserCfmResult != null && !resetUserCfmResult.getEvents().isEmpty()) {
                        if (cfmResult == null) {
                            cfmResult = resetUserCfmResult;
                        } else {
                            cfmResult.addCfmResults(resetUserCfmResult);
                        }
                    }
                }
            } catch (QException e) {
                log.error("Could not clear sessions by branch id for branch " + branchId , QException.getQPStackTrace(e));
            }
            sessionManagerBeanCache.resetBranchCache(branchId);
            cleanupServicePointEvents(branchId);
            cleanupStaffEvents(branchId);
            resetUserCfmSessions(branchId);
        }
        cfmSendEventManager.sendEventsNoMIOrStat(cfmResult);
        return cfmResult;
    }

    private void resetUserCfmSessions(Integer branchId) {
        try {
            sessionDao.resetUserStateAndVisitIdByBranch(branchId);
        } catch (Exception e) {
            log.error("Could not reset user state and visit id by branch for branch with id: " + branchId, QException.getQPStackTrace(e));
        }
    }

    private void cleanupStaffEvents(Integer branchId) {
        try {
            staffEventManagerBean.deleteByBranch(branchId);
        } catch (Exception e) {
            log.error("Could not clean up staff events on branch with id: " + branchId, QException.getQPStackTrace(e));
        }
    }

    private void cleanupServicePointEvents(Integer branchId) {
        try {
            servicePointEventDao.deleteByBranch(branchId);
        } catch (Exception e) {
            log.error("Could not clean up service point events on branch with id: " + branchId, QException.getQPStackTrace(e));
        }
    }

    /**
     * Ends the user session unless its state is NO_STARTED_USER_SESSION. Any exception while
     * ending forces deletion even if delete was false, so a session that cannot be ended is not
     * left behind. The log level depends on the case: debug with a stack trace when debug is on,
     * otherwise info for QException and warn for other errors.
     */
    protected CfmResult resetUserSession(EventTime eventTime, SessionJpa session, boolean delete, EndType endType) {
        CfmResult cfmResult = null;
        try {
            if (!UserState.NO_STARTED_USER_SESSION.equals(session.getUserState())) {
                cfmResult = endUserSession(eventTime, session.getBranchId(), session, endType);
            }
        } catch (Exception e) {
            String message = "Could not end user session with id: "+ session.getId() + ". " + e.getMessage() + ". The session will be deleted.";
            if (log.isDebugEnabled()) {
                log.debug(message, QException.getQPStackTrace(e));
            } else if (e instanceof QException) {
                log.info(message);
            } else {
                log.warn(message);
            }

            delete = true;
        }
        
        try {
            if (delete) {
                sessionDao.delete(session);
            }
        } catch (QException e) {
            log.error("Could not delete session from Session table : " +  e.getMessage());
        }
        return cfmResult;
    }
    
    /**
     * Blank or whitespace-only names are ignored. A session found without a branch is deleted in
     * the finally block without being ended. A started session is ended with USER_DELETED under
     * the branch lock, and its events are sent after the lock is released. Errors evict the
     * branch's runtime caches and are logged, and Errors and other throwables are rethrown. The
     * session row is deleted in finally whenever one was found.
     */
    @Override
    public void deleteUserSession(String userName, boolean delete) {
        log.debug("Update session for user [{}]", userName);
        if (StringUtils.isEmpty(StringUtils.trim(userName))) {
            return;
        }
        
        SessionJpa sessionJpa = null;
        Integer branchId = null;
        
        try {
            sessionJpa = sessionDao.findSessionByUserName(userName);
            if (sessionJpa == null || sessionJpa.getBranchId() == null) {
                return;
            }
            
            branchId = sessionJpa.getBranchId();
            
            boolean userSessionStarted = !UserState.NO_STARTED_USER_SESSION.equals(sessionJpa.getUserState());

            if (userSessionStarted) {
                CfmResult cfmResult = null;
                synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
                    EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
                    cfmResult = endUserSession(eventTime, branchId, sessionJpa, EndType.USER_DELETED);
                }
                cfmSendEventManager.sendEvents(branchId, cfmResult);

            }
        } catch (QException  e) {
            // branchId is still null here if the lookup itself failed, and it is passed on as it
            // is.
            configurationManager.evictRuntimeCaches(branchId, e);
            log.info("Could not properly end user session for user [{}] : {}", userName, e.getMessage());
        } catch (Exception e) {
            configurationManager.evictRuntimeCaches(branchId, e);
            log.warn("Could not properly end user session for user " + userName , QException.getQPStackTrace(e));
        } catch (Throwable t) {
            configurationManager.evictRuntimeCaches(branchId, t);
            throw t;
        } finally {
            try {
                if (sessionJpa != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Delete session entry for user [{}]", userName);
                    }
                    // A failed delete is only logged, so an exception raised earlier is not
                    // replaced by this one.
                    sessionDao.delete(sessionJpa);
                }
            } catch (Throwable t) {
                log.error("Could not delete user session for user " + userName, t);
            } 
        }
    }

    @Override
    public List<SessionJpa> getStartedSessions(Integer branchId) throws QException {
        return sessionDao.findActiveSessionsByBranch(branchId);
    }

    /**
     * This is the same query getSession uses to find anonymous sessions by unit id.
     */
    @Override
    public List<SessionJpa> getStartedSessions(Integer branchId, Long servicePointId) throws QException {
        return sessionDao.findSessionsByBranchAndServicePoint(branchId, servicePointId);
    }

    /**
     * Acts only when the user state is IN_STORE_NEXT: it removes the session from store next
     * through the service point manager, moves the user state on and saves. Otherwise it returns a
     * result holding only the session.
     */
    @Override
    public CfmResult endStoreNext(EventTime eventTime, Integer branchId, Long servicePointId) throws QException {
        SessionJpa session = getCurrentSession(branchId);
        CfmResult cfmResult = new CfmResult(session);
        if (session.getUserState().equals(UserState.IN_STORE_NEXT)) {
            cfmResult.addCfmResults(servicePointManager.removeSessionFromInStoreNext(eventTime, branchId, session.getId()));
            userStateUtil.endStoreNext(session);
            updateSession(session);
        }
        return cfmResult;
    }

    @Override
    public SessionJpa findByUser(Integer userId) throws QException {
        return sessionDao.findSessionByUser(userId);
    }

    @Override
    public SessionJpa findByUserName(String userName) throws QException {
        return sessionDao.findSessionByUserName(userName);
    }

    @Override
    public SessionJpa findBySessionId(Long sessionId) throws QException {
        return (SessionJpa) sessionDao.findById(sessionId);
    }

    @Override
    public List<User> getUsersWithStartedSessions(Integer branchId, Long servicePointId) throws QException {
        List<SessionJpa> userSessions = sessionDao.findSessionsByBranchAndServicePoint(branchId, servicePointId);
        return getUsers(userSessions);
    }

    /**
     * The flag picks between users with a session on a service point and every active session on
     * the branch.
     */
    @Override
    public List<User> getUsersWithStartedSessions(Integer branchId, boolean onlyServicePointsSessionUsers) throws QException {
        List<SessionJpa> userSessions = onlyServicePointsSessionUsers
                ? sessionDao.findUsersWithStartedSessionsOnServicePoint(branchId)
                : sessionDao.findActiveSessionsByBranch(branchId);
        return getUsers(userSessions);
    }

    @Override
    public List<TinyUserStatus> getUsersWithWorkProfile(Integer branchId, Integer workProfileOrigId) throws QException {
        return sessionManagerBeanCache.getUsersWithWorkProfile(branchId, workProfileOrigId);
    }

    /**
     * Returns the active session's parameter map, or null when the user has no active session on
     * the branch.
     */
    @Override
    public Map<String, Serializable> getUserSessionVariables(Integer branchId, String userName) throws QException {
        SessionJpa session = sessionDao.findActiveSessionByBranchAndUserName(branchId, userName);
        if (session != null) {
            return session.getParameterMap();
        }
        return null;
    }

    /**
     * Re-syncs the session when the current Shiro session id differs from the stored "shiroSID":
     * it pushes the session's service point into the Shiro session as unit id, then stores the new
     * id and saves. It does nothing when either id is missing or they already match. Keeping
     * "shiroSID" current matters because expiry ends a session only when the expiring Shiro id
     * equals the stored one.
     */
    @Override
    public void updateShiroSession(SessionJpa session) throws QException {
        String shiroSessionId = SecurityUtil.getShiroSessionId();
        if (shiroSessionId == null) {
            log.debug("Shiro session id was null when trying to update shiro session id");
            return;
        }

        Serializable sessionIdParameter = session.getParameter("shiroSID");
        if (sessionIdParameter == null) {
            log.debug("Session parameter shiroSID was null when trying to update shiro session id");
            return;
        }

        if (shiroSessionId.equals(sessionIdParameter.toString())) {
            return;
        }

        log.debug("Stored shiro session id did not match current session id, updating session parameters (before :"+
                sessionIdParameter.toString()+" | after : " + shiroSessionId+ ")");

        updateUnitIdInShiroSession(session.getServicePointId());
        updateShiroSessionIdInCfmSession(session);
    }

    /**
     * Built from the latest set-work-profile staff event for the unit; with no such event an empty
     * UserStatus is returned. The unit id is narrowed to int, and the "workProfile" parameter must
     * hold an Integer.
     */
    @Override
    public UserStatus getCurrentUserStatus(int branchId, long unitId) throws QException {
        StaffEventJpa staffEventJpa = staffEventManagerBean.findLastSetWorkProfileEvent(branchId, unitId);
        UserStatus userStatus = new UserStatus();
        if (staffEventJpa != null) {
            userStatus.setBranchId(branchId);
            userStatus.setServicePointId(Long.valueOf(unitId).intValue());
            userStatus.setWorkProfileName((String) staffEventJpa.getParameter("workProfileName"));
            userStatus.setWorkProfileId((Integer) staffEventJpa.getParameter("workProfile"));
        }

        return userStatus;
    }

    protected void updateShiroSessionIdInCfmSession(SessionJpa session) throws QException {
        session.addParameter("shiroSID", SecurityUtil.getShiroSessionId());
        updateSession(session);
    }

    protected void updateUnitIdInShiroSession(Long servicePointId) {
        if (servicePointId != null) {
            SecurityUtil.updateSessionUnitId(servicePointId);
        }
    }

    /**
     * Session parameters are cast to String, so "firstName", "lastName" and "lc" must hold strings
     * or be null.
     */
    private List<User> getUsers(List<SessionJpa> userSessions) {
        List<User> users = new ArrayList<User>(userSessions.size());
        for (SessionJpa userSession : userSessions) {
            User user = new User(userSession.getUserId(),
                    userSession.getUserName(),
                    (String) userSession.getParameter("firstName"),
                    (String) userSession.getParameter("lastName"));
            user.setLocale((String) userSession.getParameter("lc"));
            users.add(user);
        }
        return users;
    }

    /**
     * Tries the session parameter, then the security context, then an account lookup, which is
     * skipped for anonymous sessions. Lookup errors are logged and give null, so a missing first
     * name never stops ending a session.
     */
    protected String getUserFirstName(SessionJpa session) {
        String firstName = null;
        String sessionUserName = session.getUserName();

        if (session.getParameter("firstName") != null) {
            firstName = (String) session.getParameter("firstName");
        } else if (SecurityUtil.getFirstName() != null) {
            firstName=  SecurityUtil.getFirstName();
        } else if (!"anonymous".equals(sessionUserName)) {
            try {
                Account account = userManager.getAccount(sessionUserName);
                if (account != null) {
                    firstName = account.getFirstName();
                }
            } catch (QException e) {
                log.error("Could not get first name for user: " + sessionUserName + ". Error: " + e.getMessage(), QException.getQPStackTrace(e));
            }
        }

        return firstName;
    }

    /**
     * Looks up the last name in the same order as getUserFirstName, and it also returns null when
     * no source has one.
     */
    protected String getUserLastName(SessionJpa session) {
        String lastName = null;
        String sessionUserName = session.getUserName();
        if (session.getParameter("lastName") != null) {
            lastName = (String) session.getParameter("lastName");
        } else if (SecurityUtil.getLastName() != null) {
            lastName = SecurityUtil.getLastName();
        } else if (!"anonymous".equals(sessionUserName)) {
            try {
                Account account = userManager.getAccount(sessionUserName);
                if (account != null) {
                    lastName = account.getLastName();
                } 
            } catch (QException e) {
                log.error("Could not get Last name for user " + sessionUserName + ". Error: " + e.getMessage(), QException.getQPStackTrace(e));
            }
        }
        
        return lastName;
    }

    /**
     * The branch is derived from unitId through CommonUtil. Both userName and sessionId must be
     * non-null or the call only logs a warning. Unlike resetSessions, the events are sent while
     * the branch lock is still held, and only when the transaction produced a result.
     */
    @Override
    public void expireSession(String userName, Long unitId, String sessionId) {
        log.debug("Session [{}] expired for user [{}] and unitId [{}]", sessionId, userName, unitId);
        int branchId = CommonUtil.getBranchId(unitId);
        
        if (userName != null && sessionId != null) {
            log.debug("Starting expiry for user {} ", userName);
            CfmResult cfmResult;
            synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
                cfmResult = transactionTemplate.execute(new ExpireSessionTransaction(branchId, unitId, userName, sessionId));
                if (cfmResult != null) {
                    cfmSendEventManager.sendEvents(branchId, cfmResult);
                }
            }
            log.debug("Done expiring user {} ", userName);
        } else {
            log.warn("Call to expireSession was made with some arguments being null. user=[{}], unitId=[{}], sessionId=[{}]",
                    userName, unitId, sessionId);
        }
    }

    /**
     * Non-static inner class, so the transaction body can use the outer bean's DAO, managers and
     * endUserSession.
     */
    class ExpireSessionTransaction implements TransactionCallback<CfmResult> {
        
        private int branchId;
        private String userName;
        private Long unitId;
        private String shiroSessionId;
        
        public ExpireSessionTransaction(int branchId, Long unitId, String userName, String shiroSessionId) {
            this.branchId = branchId;
            this.unitId = unitId;
            this.userName = userName;
            this.shiroSessionId = shiroSessionId;
        }

        /**
         * Anonymous sessions are looked up with the unit id as the session id, the same as
         * getCfmSessionId; named users are looked up by user name. The session is ended with
         * SESSION_TIMEOUT and the expiry flag only if its stored "shiroSID" equals the expiring
         * id, so an older Shiro session timing out cannot end a newer login. Exceptions are
         * caught, which makes the callback return normally, so the template commits any writes
         * made before the failure and the result is null.
         */
        @Override
        public CfmResult doInTransaction(TransactionStatus status) {
            Long sessionId = null;
            CfmResult cfmResult = null;

            log.debug("Start of end user session transaction");
            try {
                SessionJpa session = null;
                if ("anonymous".equals(userName) && unitId != null) {
                    session = (SessionJpa)sessionDao.findById(unitId);
                } else {
                    session = sessionDao.findSessionByUserName(userName);
                }
                log.debug("Before validation in end user session transaction");
                if (session != null && validateShiroSessionIsSameAsInCFMSession(session, shiroSessionId)) {
                    log.debug("Session is expired, ending...");
                    sessionId = session.getId();
                    EventTime eventTime = eventTimeUtil.getEventTime(branchManager, session.getBranchId());
                    // Passing true for isExpireSession skips the Shiro logout, since the Shiro
                    // session is already expiring.
                    cfmResult = endUserSession(eventTime, session.getBranchId(), session, EndType.SESSION_TIMEOUT, true);
                    log.debug("Session successfully ended.");
                } else {
                    log.debug("Expiring session [{}] did not match the current CFM session for user [{}].", shiroSessionId, userName);
                }
            } catch (Exception e) {
                configurationManager.evictRuntimeCaches(branchId, e);
                StringBuilder sb = new StringBuilder();
                sb.append("Close session encountered an exception/error for user").append(" ").append(userName).append(" with session id ").
                append(sessionId).append(" The error is handled but needs to be investigated").append(" : ").append(e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug(sb.toString(), e);
                } else {
                    log.warn(sb.toString());
                }
            }
            
            return cfmResult;
        }

        /**
         * Compares the stored "shiroSID" as a string with the expiring id; a missing stored value
         * never matches.
         */
        private boolean validateShiroSessionIsSameAsInCFMSession(SessionJpa session,String shiroSessionId) {
            Serializable parameter = session.getParameter("shiroSID");
            if (parameter!=null){
                String shiroIdFromCfmSession = parameter.toString();
                if (shiroIdFromCfmSession!=null && shiroIdFromCfmSession.equals(shiroSessionId)) {
                    return true;
                }
            }
            return false;
        }


    }

    /**
     * Replaces the event-time source used when deleting users and expiring sessions.
     */
    protected void setEventTimeUtil(EventTimeUtil eventTimeUtil) {
        this.eventTimeUtil = eventTimeUtil;
    }

    @Autowired
    public void setSessionManagerBeanCache(SessionManagerBeanCache sessionManagerBeanCache) {
        this.sessionManagerBeanCache = sessionManagerBeanCache;
    }

    @Autowired
    public void setServicePointEventDao(ServicePointEventDao servicePointEventDao) {
        this.servicePointEventDao = servicePointEventDao;
    }

    @Autowired
    public void setSystemManager(SystemManager systemManager) {
        this.systemManager = systemManager;
    }

    @Autowired
    public void setStaffEventManagerBean(StaffEventManagerBean staffEventManagerBean) {
        this.staffEventManagerBean = staffEventManagerBean;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }
}
