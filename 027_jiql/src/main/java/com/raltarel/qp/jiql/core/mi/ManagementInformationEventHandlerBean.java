/*
 * Keeps per-branch management-information caches in step with queue-system events: cached visits,
 * service points, branch metrics and waiting-customer counts. handleCfmEvent ignores non-MI events
 * and handles cache reset and branch delete directly. For any other name it resolves the event
 * against the branch, visit and staff enum types with valueOf and hands it to the matching
 * handler. Visit handlers keep MIVisit entries in the branch visit cache and move the waiting
 * count up or down through the waiting-time manager. The code keeps one rule throughout: a visit
 * counts as waiting only while it is uncalled, undelayed and in a queue rather than a pool.
 * Service-point handlers update MIServicePoint entries in a shared cache; these caches, the
 * waiting-time manager and a temporary work-profile map are all obtained from the
 * ManagementInformationCacheBean given to the constructor.
 */
package com.raltarel.qp.jiql.core.mi;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.connectors.dto.ServicePointState;
import com.raltarel.qp.api.event.BranchEventType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.event.ServicePointEventType;
import com.raltarel.qp.api.event.StaffEventType;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.cache.QPCache;
import com.raltarel.qp.cache.QPCacheElement;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.mi.waitingtime.WaitingTimeManagerBean;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagementInformationEventHandlerBean implements ManagementInformationEventHandler {

    private static final Logger log = LoggerFactory.getLogger(ManagementInformationEventHandlerBean.class);
    /**
     * This prefix appears in two key shapes: buildServicePointBranchUserKey gives
     * "user_service_point_/branch/user" for the work-profile map, while session end looks up the
     * prefix directly followed by the user id in the branch visit cache.
     */
    private static final String USER_SERVICE_POINT_KEY_PREFIX = "user_service_point_";
    /**
     * Set by the constructor or the setter; setStaffFullName reads started sessions through it.
     */
    SessionManager sessionManager;
    /**
     * Supplies the branch name when updateMetrics first creates a BranchMetrics entry for a
     * branch.
     */
    BranchManager branchManager;

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    private ManagementInformationCacheBean micBean;
    /**
     * Turns the string times stored on MIVisit into epoch milliseconds for the service point's
     * call start times.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    public ManagementInformationEventHandlerBean(ManagementInformationCacheBean micBean, SessionManager sessionManager, BranchManager branchManager) {
        this.micBean = micBean;
        this.sessionManager = sessionManager;
        this.branchManager = branchManager;
    }

    @Override
    public void handleCfmEvent(Event event) {
        // Events of any other type are dropped without logging.
        if (event.getEventType() != EventType.MI) {
            return;
        }

        // These two names are checked before the enum lookup. A QException is logged and not
        // rethrown, so one failed reset does not stop later events.
        if (event.getEventName().equals("MI_CACHE_RESET")) {
            try {
                Integer branchId = (Integer) event.getParameter("branchId");
                micBean.reset(branchId);
            } catch (QException e) {
                log.error("Caught exception while handling event 'MI_CACHE_RESET'. Message: " + e.getMessage());
            }
            return;
        }

        if (event.getEventName().equals("BRANCH_DELETE")) {
            try {
                Integer branchId = (Integer) event.getParameter("branchId");
                micBean.deleteBranch(branchId);
            } catch (QException e) {
                log.error("Caught exception while handling event 'BRANCH_DELETE'. Message: " + e.getMessage());
            }
            return;
        }

        String eventName = event.getEventName();
        try {

            // No return follows the branch handler, so a name that also exists among the visit or
            // staff types is handled again below. A visit match returns before the staff check is
            // made.
            if (isBranchEvent(eventName)) {
                handleBranchEvent(event, getBranchEvent(eventName));
            }

            if (isVisitEvent(eventName)) {
                handleVisitEvent(event, getVisitEvent(eventName));
                return;
            }
            if (isStaffEvent(eventName)) {
                handleStaffEvent(event, getStaffEvent(eventName));
            }
            return;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Error handling event [" + eventName + "], message: " + e.getMessage(), QException.getQPStackTrace(e));
            }
        }
    }

    private void handleVisitEvent(Event event, VisitEventType visitEventType) throws QException {
        // Visit types without a case leave all state unchanged. Transfer to queue and recycle put
        // the visit back into a queue (false), while both pool transfers mark it as pooled (true).
        switch (visitEventType) {
            case ADD_SERVICE:
                handleAddService(event);
                break;
            case END_SERVICE:
                handleEndService(event);
                break;
            case VISIT_CREATE:
                handleVisitCreate(event);
                break;
            case VISIT_CALL:
                handleVisitCall(event);
                break;
            case VISIT_NOSHOW:
                handleVisitNoShow(event);
                break;
            case VISIT_REMOVE:
            case VISIT_REMOVE_BY_CUSTOMER:
                handleVisitRemove(event);
                break;
            case VISIT_END:
                handleVisitEnd(event);
                break;
            case VISIT_TRANSFER_TO_QUEUE:
                handleMoveVisitFromSP(event, false);
                break;
            case VISIT_TRANSFER_TO_SERVICE_POINT_POOL:
                handleMoveVisitFromSP(event, true);
                break;
            case VISIT_TRANSFER_TO_USER_POOL:
                handleMoveVisitFromSP(event, true);
                break;
            case VISIT_RECYCLE:
                handleMoveVisitFromSP(event, false);
                break;
        }
    }

    private void handleStaffEvent(Event event, StaffEventType staffEventType) throws QException {

        // Staff types without a case are ignored.
        switch (staffEventType) {
            case ADD_USER_TO_STORE_NEXT:
                handleAddUserToStoreNext(event);
                break;
            case REMOVE_USER_FROM_STORE_NEXT:
                removeUserFromStoreNext(event);
                break;
            case SET_WORK_PROFILE:
                handleSetWorkProfile(event);
                break;
            case CLEAR_WORK_PROFILE_FOR_USER:
                handleClearWorkProfile(event);
                break;
            case USER_SESSION_END:
                handleUserSessionEnd(event);
                break;
            case USER_SERVICE_POINT_SESSION_START:
                handleUserServicePointSessionStart(event);
                break;
            case USER_SERVICE_POINT_SESSION_END:
                handleUserServicePointSessionEnd(event);
                break;
        }
    }

    /**
     * These predicates rely on valueOf throwing IllegalArgumentException for an unknown name, and
     * they turn that into false.
     */
    private boolean isServicePointEvent(String eventName) {
        try {
            getServicePointEvent(eventName);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    protected boolean isVisitEvent(String eventName) {
        try {
            getVisitEvent(eventName);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    protected boolean isStaffEvent(String eventName) {
        try {
            getStaffEvent(eventName);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    protected boolean isBranchEvent(String eventName) {
        try {
            getBranchEvent(eventName);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * These lookups throw for unknown names; handleCfmEvent calls them only after the matching
     * is...Event check has passed.
     */
    private ServicePointEventType getServicePointEvent(String eventName) {
        return ServicePointEventType.valueOf(eventName);
    }

    private StaffEventType getStaffEvent(String eventName) {
        return StaffEventType.valueOf(eventName);
    }

    private VisitEventType getVisitEvent(String eventName) {
        return VisitEventType.valueOf(eventName);
    }

    protected BranchEventType getBranchEvent(String eventName) {
        return BranchEventType.valueOf(eventName);
    }

    protected void handleBranchEvent(Event event, BranchEventType branchEvent) throws QException {
        // RESET is the only branch event acted on.
        switch (branchEvent) {
            case RESET:
                handleReset(event);
                break;
        }
    }

    private void handleReset(Event event) throws QException {

        // If the event carries branchId, only that branch is reset; otherwise micBean resets
        // everything it holds.
        if (event.getParameterNames().contains("branchId")) {
            Integer branchId = (Integer) event.getParameter("branchId");
            micBean.reset(branchId);
        } else {
            micBean.reset();
        }
    }

    /**
     * Moves a cached visit out of service or between queues and pools, and keeps the waiting count
     * right. Example: an uncalled, undelayed visit in queue 5 is transferred to queue 7 with no
     * delay. Queue 5 loses one waiting customer and queue 7 gains one. A visit that had already
     * been called was decreased at call time, so it is only increased here.
     */
    private void handleMoveVisitFromSP(Event event, boolean isMovedToPool) {
        Long visitId = (Long) event.getParameter("visitId");
        Integer branchId = (Integer) event.getParameter("branchId");
        Long queueId = (Long) event.getParameter("queueId");

        QPCache visitsCache = getVisitsCache(branchId);
        if (visitsCache.isKeyInCache(visitId)) {
            QPCacheElement e = visitsCache.get(visitId);
            MIVisit miv = (MIVisit) e.getObjectValue();
            miv.setInPool(isMovedToPool);
            // This must be read before the delay below is overwritten, because it records whether
            // the visit was uncounted before the move.
            boolean wasDelayed = miv.getDelay() != null && miv.getDelay() > 0;
            // The delay start is set to the event time on every move, whether or not a delay is
            // given.
            miv.setDelayStartTime(event.getEventTime());
            // A missing or zero delay is stored as 0, so the later getDelay() == 0 tests compare
            // against a value rather than null.
            if (event.getParameter("delay") == null || ((Integer) event.getParameter("delay") == 0)) {
                miv.setDelay(0);
            } else {
                miv.setDelay((Integer) event.getParameter("delay"));
            }
            // The visit is decreased from its old queue only if it was still counted there: never
            // called, queued rather than pooled, and not delayed.
            if (miv.getCalledTime() == null && miv.getQueueId() != null && wasDelayed == false) {
                getWaitingTimeManagerBean().decreaseCustomersWaiting(branchId, miv.getQueueId(), miv.getServiceId());
            }
            miv.setQueueId(queueId);
            // Clearing the called time makes the visit look uncalled again to later call, remove
            // and move handlers.
            miv.setCalledTime(null);
            // Pooled visits, visits without a queue and delayed visits are cached but not counted
            // as waiting.
            if (!isMovedToPool && queueId != null && miv.getDelay() == 0) {
                getWaitingTimeManagerBean().increaseCustomersWaiting(branchId, queueId, miv.getServiceId());
            }
        } else {
            // The service point update below still runs for an uncached visit.
            if (log.isWarnEnabled()) {
                log.warn("Unable to remove visit [" + visitId.toString() + "] from visitCache since it don't exist");
            }
        }
        // Clears the service point's current-visit state if that service point was serving this
        // visit.
        updateServicePointOnVisitEndTransferOrNoShow(event);
    }

    /**
     * When a parked session-start event exists for this branch and user, this is the first profile
     * after login, so the user is only logged in and the parked entry is dropped. Otherwise the
     * user already holds a profile, so they are logged out and back in with the new one.
     */
    private void handleSetWorkProfile(Event event) throws QException {
        Integer branchId = (Integer) event.getParameter("branchId");
        Integer userId = (Integer) event.getParameter("userId");
        Integer workProfileId = (Integer) event.getParameter("workProfile");

        String key = buildServicePointBranchUserKey(branchId, userId);
        if (getWorkProfileTmpStorage().containsKey(key)) {
            getWaitingTimeManagerBean().loginServicePoint(branchId, userId, workProfileId);
            getWorkProfileTmpStorage().remove(key);
        } else {
            getWaitingTimeManagerBean().logoutServicePoint(branchId, userId);
            getWaitingTimeManagerBean().loginServicePoint(branchId, userId, workProfileId);

        }
        // Refreshes the cached service point from this event's profile and user parameters.
        updateServicePointOnServicePointSessionStart(event);
    }

    /**
     * Only logs the user out of the waiting-time manager. The shared session-start update still
     * marks the service point OPEN and copies whatever profile parameters the event carries.
     */
    private void handleClearWorkProfile(Event event) throws QException {
        Integer branchId = (Integer) event.getParameter("branchId");
        Integer userId = (Integer) event.getParameter("userId");
        getWaitingTimeManagerBean().logoutServicePoint(branchId, userId);
        updateServicePointOnServicePointSessionStart(event);
    }

    private void handleUserServicePointSessionStart(Event event) throws QException {
        Integer branchId = (Integer) event.getParameter("branchId");
        Integer userId = (Integer) event.getParameter("userId");

        Integer workProfileId = (Integer) event.getParameter("workProfile");

        // A session that starts without a work profile is parked under the branch/user key until
        // SET_WORK_PROFILE arrives. Either branch below leaves exactly this event stored,
        // replacing any earlier one.
        if (workProfileId == null) {
            String key = buildServicePointBranchUserKey(branchId, userId);

            if (getWorkProfileTmpStorage().containsKey(key)) {
                getWorkProfileTmpStorage().remove(key);
                getWorkProfileTmpStorage().put(key, (QPEvent) event);
            } else {
                getWorkProfileTmpStorage().put(key, (QPEvent) event);
            }
        } else {
            // With a profile present, the user is logged in at once and nothing is parked.
            getWaitingTimeManagerBean().loginServicePoint(branchId, userId, workProfileId);
        }
        updateServicePointOnServicePointSessionStart(event);
    }

    /**
     * Example: branch 3 and user 12 give "user_service_point_/3/12".
     */
    private String buildServicePointBranchUserKey(Integer branchId, Integer userId) {
        return USER_SERVICE_POINT_KEY_PREFIX + "/" + branchId + "/" + userId;
    }

    /**
     * Creates a bare entry for the event's unit id when none exists, then fills it in. The service
     * point stores the workProfileOrigId parameter, while the waiting-time login uses the
     * workProfile parameter.
     */
    private void updateServicePointOnServicePointSessionStart(Event event) throws QException {
        Long servicePointId = event.getUnitId();
        if (!getServicePointCache().isKeyInCache(servicePointId)) {
            getServicePointCache().put(new QPCacheElement(servicePointId, new MIServicePoint(servicePointId)));
        }
        if (getServicePointCache().isKeyInCache(servicePointId)) {
            MIServicePoint sp = (MIServicePoint) getServicePointCache().get(servicePointId).getObjectValue();
            sp.setCurrentWorkProfileId((Integer) event.getParameter("workProfileOrigId"));
            sp.setCurrentWorkProfileName((String) event.getParameter("workProfileName"));
            sp.setServicePointStatus(ServicePointState.OPEN);
            sp.setStaffId((Integer) event.getParameter("userId"));
            // The target transaction time stays empty until the next visit call sets it for the
            // called service.
            sp.setTargetServiceTransactionTime(null);

            String username = (String) event.getParameter("user");
            // A null user name leaves the stored staff name and full name unchanged.
            if (username != null) {
                sp.setStaffName(username);
                setStaffFullName(sp, username, servicePointId);
            }
            sp.setServicePointName((String) event.getParameter("servicePointName"));
        }
    }

    /**
     * Skipped for "anonymous". Otherwise it takes the first started session for the service
     * point's branch whose user name matches, and sets "firstName lastName" from that session.
     * With no match, the earlier full name stays.
     */
    protected void setStaffFullName(MIServicePoint sp, String username, Long servicePointId) throws QException {
        if (!"anonymous".equals(username)) {
            List<SessionJpa> sessions = sessionManager.getStartedSessions(Integer.valueOf(CommonUtil.getBranchId(servicePointId)), servicePointId);
            for (SessionJpa session : sessions) {
                String sessionUserName = session.getUserName();
                if (sessionUserName.equals(username)) {
                    sp.setStaffFullName(session.getParameter("firstName") + " " + session.getParameter("lastName"));
                    break;
                }
            }
        }
    }

    /**
     * Drops any parked session-start event for this branch and user and logs the user out of
     * waiting-time tracking. It then closes the cached service point.
     */
    private void handleUserServicePointSessionEnd(Event event) {
        Integer branchId = (Integer) event.getParameter("branchId");
        Integer userId = (Integer) event.getParameter("userId");

        String key = USER_SERVICE_POINT_KEY_PREFIX + userId;
        QPCache visitsCache = getVisitsCache(branchId);
        // This key is built without the branch and without the "/" separator, unlike the
        // work-profile key.
        if (visitsCache.isKeyInCache(key)) {
            visitsCache.remove(key);
        }
        getWorkProfileTmpStorage().remove(buildServicePointBranchUserKey(branchId, userId));
        getWaitingTimeManagerBean().logoutServicePoint(branchId, userId);
        updateServicePointOnServicePointSessionEnd(event);
    }

    /**
     * Changes only an existing entry: the service point is closed, its staff, profile and visit
     * state are cleared, and no target time remains. Counters such as customersServed are kept.
     */
    private void updateServicePointOnServicePointSessionEnd(Event event) {
        Long servicePointId = event.getUnitId();
        if (getServicePointCache().isKeyInCache(servicePointId)) {
            MIServicePoint sp = (MIServicePoint) getServicePointCache().get(servicePointId).getObjectValue();
            sp.setServicePointStatus(ServicePointState.CLOSED);
            resetServicePointUponLogout(sp);
            sp.clearVisitState();
            sp.setTargetServiceTransactionTime(null);
        }
    }

    /**
     * Applies across the whole service-point cache, not one branch. Every entry whose staff name
     * matches is reset, and its open or closed status is left as it was.
     */
    private void handleUserSessionEnd(Event event) {
        String username = (String) event.getParameter("user");
        if (username == null) {
            log.warn("Got USER_SESSION_END event without username, can't purge servicePoints");
            return;
        }
        // All keys are visited with no early exit, so a user shown on several service points is
        // cleared from each.
        for (Object key : getServicePointCache().getKeys()) {
            QPCacheElement element = getServicePointCache().get(key);
            MIServicePoint sp = (MIServicePoint) element.getObjectValue();
            if (sp.getStaffName() != null) {
                if (sp.getStaffName().equals(username)) {
                    resetServicePointUponLogout(sp);
                    if (log.isDebugEnabled()) {
                        log.debug("Reset service point element in SP cache when user [{}] logged out", username);
                    }
                }
            }
        }
    }

    /**
     * Clears the profile, the current visit event and the staff identity; status and counters are
     * left alone.
     */
    private void resetServicePointUponLogout(MIServicePoint servicePoint) {
        servicePoint.setCurrentWorkProfileId(null);
        servicePoint.setCurrentVisitEvent(null);
        servicePoint.setCurrentWorkProfileName(null);
        servicePoint.setStaffId(null);
        servicePoint.setStaffName(null);
        servicePoint.setStaffFullName(null);
    }

    /**
     * Metrics are counted only for a cached visit, but the remove and the service point update run
     * either way. A metrics failure is logged and the visit is still removed. This handler does
     * not change the waiting count.
     */
    private void handleVisitNoShow(Event event) {
        Long visitId = (Long) event.getParameter("visitId");
        Integer branchId = (Integer) event.getParameter("branchId");

        QPCache visitsCache = getVisitsCache(branchId);
        if (visitsCache.isKeyInCache(visitId)) {
            try {
                updateMetrics((MIVisit) visitsCache.get(visitId).getObjectValue(), event);
            } catch (QException e) {
                log.error("Caught exception while updating metrics for event 'VISIT_NOSHOW'. Message: " + e.getMessage());
            }
        }
        visitsCache.remove(visitId);

        updateServicePointOnVisitEndTransferOrNoShow(event);

    }

    /**
     * A recall updates the called time again but decreases the waiting count only on the first
     * call after entering a queue. Only QUEUE and APPOINTMENT_QUEUE queues are counted, so calls
     * from pools leave the count alone, and so does the call of a delayed visit, which was not
     * counted. The call ends the delay.
     */
    private void handleVisitCall(Event event) {

        Long visitId = (Long) event.getParameter("visitId");
        Integer branchId = (Integer) event.getParameter("branchId");
        Integer serviceId = (Integer) event.getParameter("service");
        Serializable queueFromParameters = event.getParameter("queueId");
        Long queueId = null;
        // A missing queueId leaves queueId null, which skips the waiting decrease below.
        if (queueFromParameters == null) {
            queueId = null;
        } else {
            queueId = (Long) queueFromParameters;
        }
        QPCache visitsCache = getVisitsCache(branchId);
        MIVisit visit = null;
        if (visitsCache.isKeyInCache(visitId)) {
            QPCacheElement elem = visitsCache.get(visitId);
            visit = (MIVisit) elem.getObjectValue();
            // getDelay() is unboxed here. Example: the first call of an undelayed visit from a
            // QUEUE-type queue decreases the count once; a recall finds calledTime already set and
            // skips it.
            if (visit.getCalledTime() == null && visit.getDelay() == 0) {
                if (queueId != null && (CommonUtil.getQueueType(queueId) == QueueType.QUEUE
                        || CommonUtil.getQueueType(queueId) == QueueType.APPOINTMENT_QUEUE)) {
                    getWaitingTimeManagerBean().decreaseCustomersWaiting(branchId, queueId, serviceId);
                }
            }
            // The called time moves on every call, while the first call time is set once. The
            // service point therefore sees the latest call as the start of the current service and
            // the first call as the start of the visit.
            visit.setCalledTime(event.getEventTime());
            visit.setDelay(0);
            if (visit.getFirstCallTime() == null) {
                visit.setFirstCallTime(event.getEventTime());
            }
            visit.setHasBeenCalled(true);
            visitsCache.put(new QPCacheElement(visitId, visit));
        }
        // Runs even when the visit is not cached. The visit is then null, and the call start times
        // on the service point are left unchanged.
        updateServicePointOnVisitCall(visitId, branchId, event, visit, serviceId);
    }

    /**
     * Unlike the other service-point updates, this one keys the entry by the "servicePointId"
     * parameter rather than the event's unit id. A missing entry is built from the event itself.
     */
    private void updateServicePointOnVisitCall(Long visitId, Integer branchId, Event event, MIVisit miVisit, Integer serviceId) {
        Long servicePointId = (Long) event.getParameter("servicePointId");
        if (!getServicePointCache().isKeyInCache(servicePointId)) {
            getServicePointCache().put(new QPCacheElement(servicePointId, new MIServicePoint(servicePointId, event)));
        }

        if (getServicePointCache().isKeyInCache(servicePointId)) {
            MIServicePoint sp = (MIServicePoint) getServicePointCache().get(servicePointId).getObjectValue();
            sp.setCurrentVisitEvent(event);
            sp.setStatus(ServicePointState.OPEN);
            if (miVisit != null) {
                // Both times are stored on MIVisit as strings and parsed to milliseconds here.
                sp.setVisitCallStartTimeForCurrentService(timeUtilV2.parseToDateTime(miVisit.getCalledTime()).getMillis());
                sp.setVisitCallStartTimeForVisit(timeUtilV2.parseToDateTime(miVisit.getFirstCallTime()).getMillis());
            }
            // The target time comes from micBean for the called service, and it is cleared again
            // when the visit ends, moves or the session changes.
            sp.setTargetServiceTransactionTime(micBean.getTargetTransactionForService(branchId, serviceId));

            QPCache visitsCache = getVisitsCache(branchId);
            // Customer names and the service name are copied from the cached visit onto the stored
            // current visit event, so the service point carries them with the event.
            if (visitsCache.isKeyInCache(visitId)) {
                MIVisit visit = (MIVisit) visitsCache.get(visitId).getObjectValue();
                sp.getCurrentVisitEvent().setParameter("customers", visit.getCustomerNames());
                sp.getCurrentVisitEvent().setParameter("serviceExtName", visit.getServiceName());
            }
        }
    }

    /**
     * Store-next mode and its removal only switch the service point state through micBean, keyed
     * by the event's unit id.
     */
    private void handleAddUserToStoreNext(Event event) {
        log.debug("User {} in store next mode", (Object) event.getParameter("userName"));
        Long servicePointId = event.getUnitId();
        micBean.setServicePointState(servicePointId, ServicePointState.STORE_NEXT);
    }

    private void removeUserFromStoreNext(Event event) {
        log.debug("User {} no longer in store next mode", (Object) event.getParameter("userName"));
        Long servicePointId = event.getUnitId();
        micBean.setServicePointState(servicePointId, ServicePointState.OPEN);
    }

    /**
     * Handles both removal events. The count is decreased only for a cached visit that was still
     * counted as waiting.
     */
    private void handleVisitRemove(Event event) {
        Long visitId = (Long) event.getParameter("visitId");
        Integer branchId = (Integer) event.getParameter("branchId");
        QPCache visitsCache = getVisitsCache(branchId);
        boolean wasWaiting = false;
        if (visitsCache.isKeyInCache(visitId)) {
            MIVisit miv = (MIVisit) visitsCache.get(visitId).getObjectValue();
            // A null delay counts as undelayed. Example: calledTime null and delay 0 give true;
            // delay 5, or a set calledTime, gives false.
            wasWaiting = miv.getCalledTime() == null && (miv.getDelay() == null || miv.getDelay() <= 0);
            visitsCache.remove(visitId);
        }
        // Service and queue come from the event rather than the cached visit. No service point is
        // updated on removal.
        Integer serviceId = (Integer) event.getParameter("service");
        Long queueId = (Long) event.getParameter("queueId");
        // A removed visit that had been called, delayed or pooled was not counted as waiting, so
        // it is not decreased here.
        if (wasWaiting && queueId != null && (CommonUtil.getQueueType(queueId) == QueueType.QUEUE
                || CommonUtil.getQueueType(queueId) == QueueType.APPOINTMENT_QUEUE)) {
            getWaitingTimeManagerBean().decreaseCustomersWaiting(branchId, queueId, serviceId);
        }
    }

    /**
     * A new visit is cached and, unless delayed, counted as waiting in its queue.
     */
    private void handleVisitCreate(Event event) {
        Long visitId = (Long) event.getParameter("visitId");
        Integer branchId = (Integer) event.getParameter("branchId");
        Integer serviceId = (Integer) event.getParameter("service");
        String serviceName = (String) event.getParameter("serviceExtName");
        String ticketNumber = (String) event.getParameter("ticket");
        String customerIds = (String) event.getParameter("customerIds");
        String customerNames = (String) event.getParameter("customers");
        Integer delay = (Integer) event.getParameter("delay");
        Long queueId = (Long) event.getParameter("queueId");
        String createdTime = event.getEventTime();
        String appointmentStartTime = null;
        // The appointment start time is kept only when both appointmentId and appointmentStartTime
        // are present.
        if ((event.getParameter("appointmentId") != null) && (event.getParameter("appointmentStartTime") != null)) {
            appointmentStartTime = (String) event.getParameter("appointmentStartTime");
        }

        QPCacheElement elem
                = new QPCacheElement(visitId,
                        new MIVisit(
                                visitId,
                                branchId,
                                serviceId,
                                queueId,
                                createdTime,
                                ticketNumber,
                                serviceName,
                                customerIds,
                                customerNames,
                                false,
                                appointmentStartTime,
                                delay));

        QPCache visitsCache = getVisitsCache(branchId);
        visitsCache.put(elem);
        // A null delay counts as none. A visit created with a positive delay is cached but not
        // counted, and queueId is passed on as given, even when it is null.
        if (delay == null || delay <= 0) {
            getWaitingTimeManagerBean().increaseCustomersWaiting(branchId, queueId, serviceId);
        }
    }

    /**
     * The end time is set before metrics are updated. If updateMetrics throws, the exception
     * reaches handleCfmEvent's catch, so the visit stays cached and the service point is not
     * updated.
     */
    private void handleVisitEnd(Event event) throws QException {
        Long visitId = (Long) event.getParameter("visitId");
        Integer branchId = (Integer) event.getParameter("branchId");

        QPCache visitsCache = getVisitsCache(branchId);
        if (visitsCache.isKeyInCache(visitId)) {
            QPCacheElement cachedElem = visitsCache.get(visitId);
            MIVisit cachedVisit = (MIVisit) cachedElem.getObjectValue();
            cachedVisit.setEndTime(event.getEventTime());

            updateMetrics(cachedVisit, event);
            visitsCache.remove(visitId);
        }

        updateServicePointOnVisitEndTransferOrNoShow(event);
    }

    /**
     * getServicePointIdFromCache creates a missing entry, so the check below finds it. The call
     * start times and target time are cleared for any visit event. Visit state is cleared only
     * when the service point's current visit is this visit.
     */
    private void updateServicePointOnVisitEndTransferOrNoShow(Event event) {
        Long servicePointId = getServicePointIdFromCache(event);

        if (getServicePointCache().isKeyInCache(servicePointId)) {
            MIServicePoint sp = (MIServicePoint) getServicePointCache().get(servicePointId).getObjectValue();
            sp.setVisitCallStartTimeForCurrentService(0L);
            sp.setVisitCallStartTimeForVisit(0L);
            sp.setTargetServiceTransactionTime(null);
            if (sp.getCurrentVisitId() != null) {
                if (sp.getCurrentVisitId().equals(event.getParameter("visitId"))) {
                    sp.clearVisitState();
                    // Only VISIT_END adds to customersServed. For example, END_SERVICE, no-show
                    // and transfer events clear the current visit without counting a served
                    // customer.
                    if (event.getEventName().equals(VisitEventType.VISIT_END.name())) {
                        sp.setCustomersServed(sp.getCustomersServed() + 1);
                    }
                    log.debug("Visit ended for user {}", (Object) event.getParameter("userName"));
                    sp.setStatus(ServicePointState.OPEN);
                }
            }
        }
    }

    /**
     * Serving the next service within the same visit resets only the current-service start time.
     * It then points the current visit event at the next service id and name and keeps the visit
     * state.
     */
    private void updateServicePointOnServeService(Event event) {
        Long servicePointId = getServicePointIdFromCache(event);

        if (getServicePointCache().isKeyInCache(servicePointId)) {
            MIServicePoint sp = (MIServicePoint) getServicePointCache().get(servicePointId).getObjectValue();
            sp.setVisitCallStartTimeForCurrentService(0L);
            if (sp.getCurrentVisitId() != null) {
                if (sp.getCurrentVisitId().equals(event.getParameter("visitId"))) {
                    sp.getCurrentVisitEvent().setParameter("serviceId", event.getParameter("nextServiceId"));
                    sp.getCurrentVisitEvent().setParameter("serviceExtName", event.getParameter("nextServiceName"));
                    sp.setStatus(ServicePointState.OPEN);
                }
            }
        }
    }

    /**
     * As a side effect, this puts a new entry built from the event when none exists for the unit
     * id.
     */
    private Long getServicePointIdFromCache(Event event) {
        Long servicePointId = event.getUnitId();
        if (!getServicePointCache().isKeyInCache(servicePointId)) {
            QPCacheElement elem = new QPCacheElement(servicePointId, new MIServicePoint(servicePointId, event));
            getServicePointCache().put(elem);
        }
        return servicePointId;
    }

    /**
     * BranchMetrics are created lazily per branch, and branchManager.getBranchName may throw a
     * QException here. Example: VISIT_END for a visit in queue 5 adds one served customer and one
     * served service to queue 5.
     */
    private void updateMetrics(MIVisit visit, Event event) throws QException {
        if (!getMetricsCache().isKeyInCache(visit.getBranchId())) {
            QPCacheElement elem
                    = new QPCacheElement(visit.getBranchId(),
                            new BranchMetrics(visit.getBranchId(), branchManager.getBranchName(visit.getBranchId())));
            getMetricsCache().put(elem);
        }

        BranchMetrics branchMetrics = (BranchMetrics) getMetricsCache().get(visit.getBranchId()).getObjectValue();

        // The callers pass END_SERVICE, VISIT_NOSHOW and VISIT_END; any other visit type leaves
        // metrics unchanged.
        VisitEventType eventType = VisitEventType.valueOf(event.getEventName());

        switch (eventType) {
            case END_SERVICE:
                branchMetrics.increaseNumberOfServicesServed(visit.getQueueId());
                break;
            case VISIT_NOSHOW:
                branchMetrics.increaseCustomersNoShow(visit.getQueueId());
                break;
            case VISIT_END:
                branchMetrics.increaseCustomersServed(visit.getQueueId());
                branchMetrics.increaseNumberOfServicesServed(visit.getQueueId());
                break;
        }
    }

    private void handleAddService(Event event) {
    }

    /**
     * origOperation is matched case-insensitively against "serveService" through toString. For an
     * uncached visit nothing happens, not even a service point update. Metrics count one served
     * service before either path runs.
     */
    private void handleEndService(Event event) throws QException {
        Long visitId = (Long) event.getParameter("visitId");
        Integer branchId = (Integer) event.getParameter("branchId");
        QPCache visitsCache = getVisitsCache(branchId);
        boolean originatedFromServeService = (event.getParameter("origOperation") != null) ? event.getParameter("origOperation").toString().equalsIgnoreCase("serveService") : false;

        if (visitsCache.isKeyInCache(visitId)) {
            QPCacheElement cachedElem = visitsCache.get(visitId);
            MIVisit cachedVisit = (MIVisit) cachedElem.getObjectValue();

            updateMetrics(cachedVisit, event);

            if (originatedFromServeService) {
                handleEndServiceOriginatingFromServeService(event, visitId, visitsCache, cachedVisit);
            } else {
                handleEndServiceOriginatingFromEndService(event, visitId, branchId, visitsCache, cachedVisit);
            }
        }
    }

    /**
     * The visit is removed first so that the service point releases it. If the event names a next
     * queue, the visit is re-cached there as uncalled and counted as waiting. Example: nextQueueId
     * 9 with nextServiceId 4 re-caches the visit in queue 9 and adds one waiting customer for
     * branch, 9 and 4.
     */
    private void handleEndServiceOriginatingFromEndService(Event event, Long visitId, Integer branchId, QPCache visitsCache, MIVisit cachedVisit) {
        cachedVisit.setEndTime(event.getEventTime());
        visitsCache.remove(visitId);
        updateServicePointOnVisitEndTransferOrNoShow(event);

        if (event.getParameter("nextQueueId") != null) {
            Long queueId = (Long) event.getParameter("nextQueueId");
            Integer serviceId = (Integer) event.getParameter("nextServiceId");
            String serviceName = (String) event.getParameter("nextServiceName");

            // Without a next service id, the visit stays removed and is not counted.
            if (serviceId == null) {
                log.warn("Got an END_SERVICE without serviceId.");
                return;
            }
            cachedVisit.setQueueId(queueId);
            cachedVisit.setServiceId(serviceId);
            cachedVisit.setServiceName(serviceName);
            cachedVisit.setCalledTime(null);
            QPCacheElement elem = new QPCacheElement(visitId, cachedVisit);
            visitsCache.put(elem);

            getWaitingTimeManagerBean().increaseCustomersWaiting(branchId, queueId, serviceId);
        }
    }

    /**
     * The visit stays cached, with no queue and with its called time kept. It is therefore not
     * counted as waiting, and a later call will not decrease any count for it.
     */
    private void handleEndServiceOriginatingFromServeService(Event event, Long visitId, QPCache visitsCache, MIVisit cachedVisit) {
        cachedVisit.setInPool(false);
        cachedVisit.setHasBeenCalled(true);
        updateServicePointOnServeService(event);
        Integer serviceId = (Integer) event.getParameter("nextServiceId");
        String serviceName = (String) event.getParameter("nextServiceName");
        if (serviceId == null) {
            log.warn("Got an END_SERVICE without serviceId.");
            return;
        }
        cachedVisit.setQueueId(null);
        cachedVisit.setServiceId(serviceId);
        cachedVisit.setServiceName(serviceName);
        QPCacheElement elem = new QPCacheElement(visitId, cachedVisit);
        visitsCache.put(elem);
    }

    /**
     * Each accessor asks micBean on every call and holds nothing itself, so a reset or branch
     * delete in micBean is seen by the next event.
     */
    private QPCache getVisitsCache(Integer branchId) {
        return micBean.getVisitCacheForBranch(branchId);
    }

    private QPCache getMetricsCache() {
        return micBean.getMetricsCache();
    }

    private QPCache getServicePointCache() {
        return micBean.getServicePointCache();
    }

    private WaitingTimeManagerBean getWaitingTimeManagerBean() {
        return micBean.getWaitingTimeManagerBean();
    }

    /**
     * This map is shared by the session-start, set-profile and session-end handlers, keyed by
     * buildServicePointBranchUserKey.
     */
    private Map<String, QPEvent> getWorkProfileTmpStorage() {
        return micBean.getWorkProfileTmpStorage();
    }
}
