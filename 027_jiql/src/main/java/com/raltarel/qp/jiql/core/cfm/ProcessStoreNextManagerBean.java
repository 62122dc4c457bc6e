/*
 * Processes the sessions a branch holds in store next. For each session id reported by the service
 * point manager, it loads the session and asks the queue manager for the next visit for the
 * session's work profile. If a visit is found, it calls that visit at the session's service point
 * and then takes the session out of store next. The results of all sessions are merged into one
 * CfmResult that also carries the branch time zone. A failure for one session is logged and does
 * not stop the others.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessStoreNextManagerBean implements ProcessStoreNextManager {

    private final Logger log = LoggerFactory.getLogger(ProcessStoreNextManagerBean.class);

    private ServicePointManager servicePointManager;
    private QueueManager queueManager;
    private VisitManager visitManager;
    private SessionManager sessionManager;
    private BranchManager branchManager;

    public void setServicePointManager(ServicePointManager servicePointManager) {
        this.servicePointManager = servicePointManager;
    }

    public void setQueueManager(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    public void setVisitManager(VisitManager visitManager) {
        this.visitManager = visitManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Only this dependency is autowired; the other four managers must be set through their setters
     * before processStoreNextList runs.
     */
    @Autowired
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }


    @Override
    public CfmResult processStoreNextList(EventTime eventTime, Integer branchId) {
        Set<Long> sessionIds = servicePointManager.getSessionsInStoreNext(branchId);

        // Stays null when the time zone lookup throws, so the result is still built and the
        // sessions are still processed, only without a time zone.
        String timezone = null;

        try {
            timezone = branchManager.getTimeZoneForBranch(branchId);
        } catch (QException e) {
            log.error("Failed to retrieve timezone for branch " + branchId);
        }

        CfmResult cfmResult = new CfmResult(timezone);
        // Each session is handled on its own; processOneSession catches its own exceptions, so one
        // failing session does not end the loop.
        for (Long sessionId : sessionIds) {
            CfmResult cfmResultForProcessStoreNext = processOneSession(eventTime, branchId, sessionId);
            cfmResult.addCfmResults(cfmResultForProcessStoreNext);
        }

        return cfmResult;
    }



    private CfmResult processOneSession(EventTime eventTime, Integer branchId, Long sessionId) {
        SessionJpa session = retrieveSession(eventTime, branchId, sessionId);

        // The result is created before the call attempt, so a result is returned even when finding
        // or calling the visit fails.
        CfmResult cfmResult = new CfmResult(session);

        try {
            QueueElementJpa queueElement = queueManager.nextVisit(branchId, session.getWorkProfileId(), session);

            // A null element means no visit was handed out for this work profile; the session is
            // then left in store next untouched.
            if (queueElement != null) {
                logWhenVisitWillBeCalled(sessionId, session);
                ServicePointJpa servicePoint = servicePointManager.getServicePoint(session.getServicePointId());
                CfmResult cfmResultForVisitCall = visitManager.callVisit(eventTime, branchId, queueElement, session, servicePoint,
                        CallType.WORK_PROFILE);
                cfmResult.addCfmResults(cfmResultForVisitCall);

                // The session leaves store next only after callVisit has returned; if callVisit
                // throws, the removal is skipped and the session stays.
                cfmResult.addCfmResults(servicePointManager.removeSessionFromInStoreNext(eventTime, branchId, sessionId));
            }
        } catch (QException e) {
            Object[] debugParams = getSessionParametersForlogging(sessionId, session);
            log.error("Failed to process store next for session with id: {}, user name: {}, first name: {}, last name: {}", debugParams);
            log.error("", e);
        } catch (Throwable e) {
            log.error("Failed to process store next for session with id: {} " + sessionId, e);
        }

        return cfmResult;
    }

    private SessionJpa retrieveSession(EventTime eventTime, Integer branchId, Long sessionId) {
        SessionJpa session = null;

        try {
            session = sessionManager.findBySessionId(sessionId);

            // An id with no session record is removed from store next so it is not picked up
            // again, but null is still returned to the caller.
            if (session == null) {
                log.error("Session id {} exists in store next but the program failed retrieve the session.", sessionId);
                servicePointManager.removeSessionFromInStoreNext(eventTime, branchId, sessionId);
            } else {
                Object[] debugParams = getSessionParametersForlogging(sessionId, session);

                log.debug("User in store next. Id: {}, user name: {}, first name: {}, last name: {}", debugParams);
            }

        } catch (QException e) {
            // Only the session id is logged and null is returned; the exception itself is not
            // passed on.
            log.error("Failed retrieve session with id: {}", sessionId);
        }

        return session;
    }

    private void logWhenVisitWillBeCalled(Long sessionId, SessionJpa session) {
        // The guard avoids reading session parameters and building the array when debug logging is
        // off.
        if (log.isDebugEnabled()) {
            Object[] debugParams = getSessionParametersForlogging(sessionId, session);
            log.debug("Visit will be called by user in store next. Session id: {}, user name: {}, first name: {}, last name: {}",
                    debugParams);
        }
    }

    /**
     * Missing first or last name parameters become empty strings, and the array order matches the
     * log placeholders: session id, user name, first name, last name.
     */
    private Object[] getSessionParametersForlogging(Long sessionId, SessionJpa session) {
        Object firstNameObj = session.getParameter("firstName");
        String firstName = firstNameObj == null ? "" : (String) firstNameObj;
        Object lastNameObj =  session.getParameter("lastName");
        String lastName = lastNameObj == null ? "" : (String) lastNameObj;

        Object[] debugParams = {sessionId, session.getUserName(), firstName, lastName};

        return debugParams;
    }
}
