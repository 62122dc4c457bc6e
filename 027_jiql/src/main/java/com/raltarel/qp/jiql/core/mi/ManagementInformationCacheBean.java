/*
 * Keeps in-memory management information for every branch: per-branch visit caches, a metrics
 * cache, a service-point cache shared by all branches, and a WaitingTimeManagerBean for queue
 * estimates. After init, a background InitRunner builds the waiting-time manager, replays the
 * stored visit and staff events through the event handler, and then registers this bean for MI
 * commands and MI events. Live events go through handleEvent to the same handler, which receives
 * this bean at creation. Query methods scan the caches on each call and return counts, or times in
 * seconds measured against the current clock. The reset methods clear caches for all branches or
 * for one, and branchResetStateMap records when a branch's service points must be reloaded from
 * the database.
 */
package com.raltarel.qp.jiql.core.mi;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.dto.ServicePointData;
import com.raltarel.qp.api.connectors.dto.ServicePointState;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.VisitData;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.cache.QPCache;
import com.raltarel.qp.cache.QPCacheElement;
import com.raltarel.qp.cache.QPCacheFactory;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.resolver.BasicCommandHandlerResolver;
import com.raltarel.qp.core.resolver.BasicEventListenerResolver;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.JIQLInitializationManagerBean;
import com.raltarel.qp.jiql.core.cfm.ServiceManager;
import com.raltarel.qp.jiql.core.cfm.ServicePointManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.StaffEventManagerBean;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.cm.ConfigurationManagerBean;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleToQueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.EventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.mi.waitingtime.MIBranchCfmConfiguration;
import com.raltarel.qp.jiql.core.mi.waitingtime.MIBranchQueingData;
import com.raltarel.qp.jiql.core.mi.waitingtime.MIBranchServices;
import com.raltarel.qp.jiql.core.mi.waitingtime.MIBranchWorkProfiles;
import com.raltarel.qp.jiql.core.mi.waitingtime.MIServiceInfo;
import com.raltarel.qp.jiql.core.mi.waitingtime.MIWorkProfile;
import com.raltarel.qp.jiql.core.mi.waitingtime.WaitingTimeManagerBean;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves in three roles: MI queries through ManagementInformationCache, live MI events through
 * EventListener, and MI commands through CommandHandler. Only InitRunner registers the last two,
 * so events and commands reach this bean only after startup initialization has been attempted.
 */
public class ManagementInformationCacheBean implements ManagementInformationCache, EventListener, CommandHandler {

    private static final String CFM_SERVICE_POINT_CACHE = "CFM_SERVICE_POINT_CACHE";

    private static final String CFM_METRICS_CACHE = "CFM_METRICS_CACHE";

    private static final String CFM_VISIT_CACHE = "CFM_VISIT_CACHE";

    private final static org.slf4j.Logger log = LoggerFactory.getLogger(ManagementInformationCacheBean.class);

    /**
     * Used by loadBranchServices as the target transaction time for any service whose own target
     * is null.
     */
    private static final int DEFAULT_EXPECTED_TX_TIME = 60;

    /**
     * Per-branch service-point reload flag. A missing key means the branch has never been loaded,
     * true means a reload is due, and false means the cache is current. It is a plain HashMap,
     * unlike the concurrent maps below.
     */
    private Map<Integer, Boolean> branchResetStateMap = new HashMap<>();

    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    private WaitingTimeManagerBean waitingTimeManagerBean;

    /**
     * Holds one BranchMetrics per branch id. The branch name is read from here, and
     * customers-served counts come from here.
     */
    private QPCache metricsCache;

    /**
     * Maps a branch id to its own visit cache of MIVisit values; entries are created lazily by
     * getVisitCacheForBranch.
     */
    private Map<Integer, QPCache> branchVisitCache = new ConcurrentHashMap<>();

    /**
     * Holds MIServicePoint values keyed by Long service point id, for all branches together;
     * getServicePointData recovers the branch from each key with CommonUtil.getBranchId.
     */
    private QPCache servicePointCache;

    /**
     * String keys whose second "/"-separated segment is a branch id, as resetWorkProfileTmpStorage
     * parses them; removeAll-style resets do not touch it, only the per-branch paths.
     */
    private Map<String, QPEvent> workProfileTmpStorage = new ConcurrentHashMap<>();

    private ConnectionManager connectionManager;

    private ServiceManager serviceManager;

    private BranchManager branchManager;

    private VisitManager visitManager;

    private SessionManager sessionManager;

    private ServicePointManager servicePointManager;

    private StaffEventManagerBean staffEventManager;

    private WorkProfileDao workProfileDao;

    private ServicePointDao servicePointDao;

    private ManagementInformationEventHandler miEventHandler;

    public ManagementInformationCacheBean() {
    }

    /**
     * Gets the two shared caches and builds the event handler before the runner starts, because
     * replay uses miEventHandler. Any handler set earlier through setMiEventHandler is replaced
     * here. The single-thread executor runs InitRunner asynchronously, so init returns before MI
     * data is ready.
     */
    public void init() throws QException {
        this.metricsCache = QPCacheFactory.getCache(CFM_METRICS_CACHE);
        this.servicePointCache = QPCacheFactory.getCache(CFM_SERVICE_POINT_CACHE);
        miEventHandler = new ManagementInformationEventHandlerBean(this, sessionManager, branchManager);
        Executors.newFixedThreadPool(1).submit(new InitRunner(this));
    }

    /**
     * Creates the branch's cache on first use, so a query for an unknown branch gets an empty
     * cache rather than null.
     */
    protected QPCache getVisitCacheForBranch(Integer branchId) {
        if (!branchVisitCache.containsKey(branchId)) {
            initVisitCacheForBranch(branchId);
        }
        return branchVisitCache.get(branchId);
    }

    private void initVisitCacheForBranch(Integer branchId) {
        // The cache name joins the prefix and the id, for example branch 7 gives
        // "CFM_VISIT_CACHE_7".
        String branchVisitCacheName = CFM_VISIT_CACHE + "_" + branchId.toString();
        branchVisitCache.put(branchId, QPCacheFactory.getCache(branchVisitCacheName));
    }

    private void initializeWaitingTimeManager() throws QException {
        // The constructor receives configurations for all branches. Each branch is then synced
        // again and replayed one at a time by the loop below.
        waitingTimeManagerBean = new WaitingTimeManagerBean(loadBranchConfigurations());

        List<Branch> branches = branchManager.findAllBranches();
        for (Branch branch : branches) {
            initializeWaitingTimeManagerForBranch(branch);
        }
    }

    private void initializeWaitingTimeManagerForBranch(Branch branch) throws QException {
        // Syncs the current configuration and an empty MIBranchQueingData first, so the replayed
        // events rebuild queue state from nothing.
        MIBranchCfmConfiguration cfmConfig = getBranchCfmConfigForBranch(branch);
        waitingTimeManagerBean.syncConfiguration(branch.getId(), cfmConfig);
        waitingTimeManagerBean.syncQueueStatus(branch.getId(), new MIBranchQueingData());

        List<VisitEventJpa> visitEvents = visitManager.getVisitEvents(branch.getId());
        List<StaffEventJpa> staffEvents = staffEventManager.getStaffEvents(branch.getId());
        // Visit events are replayed before staff events, not merged by time; each list keeps the
        // order the managers return.
        replayVisitEvents(visitEvents);
        replayStaffEvents(staffEvents);
        log.debug("Played back {} CFM events when restoring MI cache state after startup.",
                (visitEvents.size() + staffEvents.size()));
    }

    private void replayVisitEvents(List<VisitEventJpa> visitEvents) {
        for (VisitEventJpa eventJpa : visitEvents) {
            // Each event is handled inside its own try, so one failing event is logged and the
            // rest of the replay continues.
            try {
                miEventHandler.handleCfmEvent(toQpEvent(eventJpa));
            } catch (Exception e) {
                log.error("An error occurred when replaying VisitEvents for event: "
                        + eventJpa.getEventName()
                        + ". Ticket; "
                        + (eventJpa.getVisit() != null ? eventJpa.getVisit().getTicketId() : "No ticket")
                        + " Error: "
                        + e.getMessage());
            }
        }
    }

    private void replayStaffEvents(List<StaffEventJpa> staffEvents) {
        for (StaffEventJpa eventJpa : staffEvents) {
            // Same per-event isolation as replayVisitEvents; the log names the user instead of the
            // ticket.
            try {
                miEventHandler.handleCfmEvent(toQpEvent(eventJpa));
            } catch (Exception e) {
                log.error("An error occurred when replaying StaffEvents for event: "
                        + eventJpa.getEventName()
                        + ". User id; "
                        + eventJpa.getUserId()
                        + " Error: "
                        + e.getMessage());
            }
        }
    }


    /**
     * Delegates to the waiting-time manager. It is null until InitRunner has run
     * initializeWaitingTimeManager, and it stays null if that step failed.
     */
    public Integer getOpenServicePoints(Integer branchId) {
        return waitingTimeManagerBean.getOpenServicePoints(branchId);
    }

    public Integer getOpenServicePoints(Integer branchId, Long queueId) {
        return waitingTimeManagerBean.getOpenServicePoints(branchId, queueId);
    }

    public Integer getEstimatedWaitingTime(Integer branchId, Long queueId) {
        return waitingTimeManagerBean.getEstimatedWaitingTime(branchId, queueId);
    }

    /**
     * Returns 0 when the metrics cache has no entry for the branch yet, instead of looking up the
     * branch.
     */
    public Integer getCustomersServed(Integer branchId, Long queueId) throws QException {
        if (!metricsCache.isKeyInCache(branchId)) {
            return 0;
        }
        return getMetrics(branchId).getCustomersServed(queueId);
    }

    Integer getNumberOfServicesServed(Integer branchId, Long queueId) throws QException {
        if (!metricsCache.isKeyInCache(branchId)) {
            return 0;
        }

        return getMetrics(branchId).getNumberOfServicesServed(queueId);
    }

    /**
     * If the branch id is unknown to branchManager, this throws E8001 with the id as the message
     * argument.
     */
    private BranchMetrics getMetrics(Integer branchId) throws QException {
        QPCacheElement elem = metricsCache.get(branchId);
        if (elem == null) {
            Branch branch = branchManager.getBranch(branchId);
            if (branch == null) {
                throw new QException(QExceptionCode.E8001, new String[]{branchId.toString()});
            }
        }

        return (BranchMetrics) elem.getObjectValue();
    }

    /**
     * Counts a visit as waiting only if it is uncalled and has a zero delay. A delayed visit is
     * left out even after its delay has run out, which differs from the isNotInDelay test used by
     * getVisitData.
     */
    public Integer getCustomersWaiting(Integer branchId) {
        QPCache visitsCache = getVisitCacheForBranch(branchId);

        @SuppressWarnings("unchecked")
        List<Object> keys = visitsCache.getKeys();
        if (keys.size() == 0) {
            return 0;
        }

        int totalWaiting = 0;
        for (Object key : keys) {
            QPCacheElement elem = visitsCache.get(key);
            if (isVisitInWaiting(elem)) {
                totalWaiting++;
            }
        }
        return totalWaiting;
    }

    /**
     * Non-MIVisit or empty elements count as not waiting. getDelay must be non-null for valid
     * visits, because it is unboxed.
     */
    protected boolean isVisitInWaiting(QPCacheElement elem) {
        if (!isValidVisitElement(elem)) {
            return false;
        }

        MIVisit visit = (MIVisit) elem.getObjectValue();
        if (visit.getCalledTime() == null && visit.getDelay().intValue() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Covers every uncalled visit, delayed or not. The maximum starts at 0, so a created time in
     * the future never yields a negative result.
     */
    public Integer getMaxWaitingTime(Integer branchId) {

        QPCache visitsCache = getVisitCacheForBranch(branchId);

        @SuppressWarnings("unchecked")
        List<Object> keys = visitsCache.getKeys();
        if (keys.size() == 0) {
            return 0;
        }

        int maxWaitingTime = 0;
        DateTime now = new DateTime();
        for (Object key : keys) {
            QPCacheElement elem = visitsCache.get(key);
            if (isValidVisitElement(elem)) {
                MIVisit visit = (MIVisit) elem.getObjectValue();
                if (visit.getCalledTime() == null) {
                    int waitingTime = getWaitingTime(visit, now);
                    if (waitingTime > maxWaitingTime) {
                        maxWaitingTime = waitingTime;
                    }
                }
            }
        }
        return maxWaitingTime;
    }

    /**
     * The created time is parsed with parseToDateTime, while appointment and delay times use
     * parseToServerDateTime; the difference is in whole seconds, for example 12:00:00 to 12:02:30
     * gives 150.
     */
    private int getWaitingTime(MIVisit visit, DateTime now) {
        String createdTime = visit.getCreatedTime();
        DateTime dt = timeUtilV2.parseToDateTime(createdTime);
        return Seconds.secondsBetween(dt, now).getSeconds();
    }

    /**
     * Returns 0 for a visit without an appointment start. A future appointment gives a negative
     * value, for example an appointment starting 300 seconds from now gives -300.
     */
    private int getAppointmentWaitingTime(MIVisit visit, DateTime now) {

        if (visit.getAppointmentStartTime() == null) {
            return 0;
        }
        String appointmentStartTime = visit.getAppointmentStartTime();
        DateTime dt = timeUtilV2.parseToServerDateTime(appointmentStartTime).toDateTime();
        return Seconds.secondsBetween(dt, now).getSeconds();
    }

    /**
     * Integer average over uncalled visits, truncated: waits of 100 and 101 seconds give 201 / 2 =
     * 100. The count check returns 0 when the cache holds only called or invalid entries.
     */
    public Integer getAverageWaitingTime(Integer branchId) {

        QPCache visitsCache = getVisitCacheForBranch(branchId);

        @SuppressWarnings("unchecked")
        List<Object> keys = visitsCache.getKeys();
        if (keys.size() == 0) {
            return 0;
        }
        int average = 0;
        int count = 0;
        DateTime now = new DateTime();
        for (Object key : keys) {
            QPCacheElement elem = visitsCache.get(key);
            if (isValidVisitElement(elem)) {
                MIVisit visit = (MIVisit) elem.getObjectValue();
                if (visit.getCalledTime() == null) {
                    count++;
                    average = average + getWaitingTime(visit, now);
                }
            }
        }
        if (count == 0) {
            return 0;
        }
        return average / count;
    }

    /**
     * Sums the waiting seconds of all uncalled visits; the int total is not guarded against
     * overflow.
     */
    public Integer getTotalWaitingTime(Integer branchId) {
        QPCache visitsCache = getVisitCacheForBranch(branchId);

        @SuppressWarnings("unchecked")
        List<Object> keys = visitsCache.getKeys();
        if (keys.size() == 0) {
            return 0;
        }
        int total = 0;
        DateTime now = new DateTime();
        for (Object key : keys) {
            QPCacheElement elem = visitsCache.get(key);
            if (isValidVisitElement(elem)) {
                MIVisit visit = (MIVisit) elem.getObjectValue();
                if (visit.getCalledTime() == null) {
                    total += getWaitingTime(visit, now);
                }
            }
        }
        return total;
    }

    /**
     * Integer.MIN_VALUE is a sentinel rather than 0, so negative values from future appointments
     * can still win. For example, the only match being 300 seconds early gives -300, and 0 is
     * returned only when no visit matches.
     */
    public Integer getAppointmentWaitingTime(Integer branchId, Long queueId) {

        QPCache visitsCache = getVisitCacheForBranch(branchId);
        int max = Integer.MIN_VALUE;
        DateTime now = new DateTime();

        @SuppressWarnings("unchecked")
        List<Object> keys = visitsCache.getKeys();
        if (keys.size() == 0) {
            return 0;
        }

        for (Object key : keys) {
            QPCacheElement elem = visitsCache.get(key);
            if (isValidVisitElement(elem)) {
                MIVisit visit = (MIVisit) elem.getObjectValue();
                if (isAppointmentVisitInQueue(visit, queueId)) {
                    int appointmentWaitingTime = getAppointmentWaitingTime(visit, now);
                    if (appointmentWaitingTime > max) {
                        max = appointmentWaitingTime;
                    }
                }
            }
        }
        return max == Integer.MIN_VALUE ? 0 : max;
    }

    /**
     * Matches uncalled appointment visits in the given queue that have never been called, so a
     * visit that was called and then put back in the queue is excluded.
     */
    private boolean isAppointmentVisitInQueue(MIVisit visit, Long queueId) {
        return visit.getCalledTime() == null && visit.hasAppointment() && visit.getQueueId() != null &&
                visit.getQueueId().equals(queueId) &&
                !visit.getHasBeenCalled();
    }

    /**
     * Any valid visit that has a called time counts as being served; the count does not check the
     * queue or the service point.
     */
    public Integer getCustomersBeingServed(Integer branchId) {
        QPCache visitsCache = getVisitCacheForBranch(branchId);

        int total = 0;

        @SuppressWarnings("unchecked")
        List<Object> keys = visitsCache.getKeys();
        if (keys.size() == 0) {
            return 0;
        }

        for (Object key : keys) {
            QPCacheElement elem = visitsCache.get(key);
            if (isValidVisitElement(elem)) {
                MIVisit visit = (MIVisit) elem.getObjectValue();
                if (visit.getCalledTime() != null) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Lists uncalled visits in the queue whose delay is zero or over, one DTO per visit. The
     * appointment waiting time is set only for appointment visits and may be negative before the
     * appointment start.
     */
    public List<VisitData> getVisitData(Integer branchId, Long queueId) {

        QPCache visitsCache = getVisitCacheForBranch(branchId);
        List<VisitData> list = new ArrayList<>();
        DateTime now = new DateTime();

        @SuppressWarnings("unchecked")
        List<Object> keys = visitsCache.getKeys();
        if (keys.size() == 0) {
            return list;
        }

        for (Object key : keys) {
            QPCacheElement elem = visitsCache.get(key);
            if (isValidVisitElement(elem)) {
                MIVisit visit = (MIVisit) elem.getObjectValue();
                if (visit != null && visit.getQueueId() != null && visit.getCalledTime() == null &&
                        visit.getQueueId().equals(queueId) &&
                        isNotInDelay(visit)) {

                    VisitData dto = new VisitData();
                    dto.setTicketNumber(visit.getTicketNumber());
                    dto.setServiceName(visit.getServiceName());
                    dto.setCustomerName(visit.getCustomerNames());
                    String createdTime = visit.getCreatedTime();
                    DateTime dt = timeUtilV2.parseToDateTime(createdTime);
                    int waitingTime = Seconds.secondsBetween(dt, now).getSeconds();
                    dto.setWaitingTime(waitingTime);
                    if (visit.hasAppointment()) {
                        String appointmentStartTime = visit.getAppointmentStartTime();
                        DateTime appointmentStartTimeDT = timeUtilV2.parseToServerDateTime(appointmentStartTime)
                                .toDateTime();
                        int appointmentWaitingTime = Seconds.secondsBetween(appointmentStartTimeDT, now).getSeconds();
                        dto.setAppointmentWaitingTime(appointmentWaitingTime);
                    } else {
                        dto.setAppointmentWaitingTime(0);
                    }

                    list.add(dto);
                }
            }
        }
        return list;
    }

    /**
     * A zero delay passes at once; otherwise the result depends on the time elapsed since the
     * delay started.
     */
    private boolean isNotInDelay(MIVisit visit) {
        return visit.getDelay().intValue() == 0 || delayTimeHasPassed(visit);
    }

    /**
     * A delayed visit without a delay start time is treated as already released. Example: a delay
     * of 120 seconds that started 130 seconds ago gives 120 - 130 = -10 < 0, so it is passed;
     * exactly 120 seconds ago gives 0, which is still in delay.
     */
    private boolean delayTimeHasPassed(MIVisit visit) {
        if (visit.getDelayStartTime() == null) {
            return true;
        }

        DateTime delayStartTime = timeUtilV2.parseToServerDateTime(visit.getDelayStartTime()).toDateTime();

        int delayTime = Seconds.secondsBetween(delayStartTime, new DateTime()).getSeconds();

        return (visit.getDelay().intValue() - delayTime) < 0;
    }

    /**
     * Reloads the branch's service points from the database when the reset flag calls for it. A
     * QException from that step is only logged, and the method goes on with whatever the cache
     * holds.
     */
    public List<ServicePointData> getServicePointData(Integer branchId) throws QException {
        try {
            boolean initialize = isServicePointCacheResetForBranchNeeded(branchId);
            if (initialize) {
                initializeServicePointCacheForBranch(branchId);
                // The flag is cleared only after a successful reload, so a branch marked true is
                // retried on the next call if loading failed.
                branchResetStateMap.put(branchId, false);
            }
        } catch (QException e) {
            if (log.isErrorEnabled()) {
                log.error("Error retreiving servicePoints from database: " + e.getMessage());
            }
        }
        List<ServicePointData> list = new ArrayList<ServicePointData>();
        String branchName = null;
        // The branch name comes from the cached BranchMetrics when one exists; otherwise the
        // branch is looked up and a new BranchMetrics is seeded, and an unknown branch throws
        // E8001.
        if (metricsCache.get(branchId) != null) {
            branchName = ((BranchMetrics) metricsCache.get(branchId).getObjectValue()).getBranchName();
        }

        if (branchName == null) {
            Branch branch = branchManager.getBranch(branchId);
            if (branch == null) {
                throw new QException(QExceptionCode.E8001, new String[]{branchId.toString()});
            }
            branchName = branch.getName();
            metricsCache.put(new QPCacheElement(branchId, new BranchMetrics(branchId, branchName)));
        }

        @SuppressWarnings("unchecked")
        List<?> keys = servicePointCache.getKeys();
        if (keys.size() == 0) {
            return list;
        }

        for (Object key : keys) {
            // The shared service-point cache is scanned in full, and only keys that map to this
            // branch are kept.
            Integer cachedBranchId = CommonUtil.getBranchId((Long) key);
            if (branchId.equals(cachedBranchId)) {
                QPCacheElement elem = servicePointCache.get(key);
                if (elem != null) {
                    MIServicePoint sp = (MIServicePoint) elem.getObjectValue();
                    List<User> users = sessionManager.getUsersWithStartedSessions(cachedBranchId,
                            sp.getServicePointId());
                    // An open service point with no staff recorded takes the first user with a
                    // started session there. The cached MIServicePoint is changed in place, so the
                    // filled values persist.
                    if (!(sp.getStatus().equals(ServicePointState.CLOSED))) {
                        if (sp.getStaffId() == null) {
                            if (users.size() > 0) {
                                sp.setStaffId(users.get(0).getId());
                                sp.setStaffName(users.get(0).getUserName());
                                sp.setStaffFullName(users.get(0).getFullName());
                            }
                        }
                    }

                    if (sp.getCurrentWorkProfileId() == null) {
                        UserStatus currentUserStatus = sessionManager.getCurrentUserStatus(branchId,
                                sp.getServicePointId());
                        // The work profile falls back in two steps: first the current user status,
                        // then the latest session start from servicePointManager when there is no
                        // status or it has no work profile.
                        if (currentUserStatus == null || currentUserStatus.getWorkProfileId() == null) {
                            currentUserStatus = servicePointManager.getLatestUserServicePointSessionStart(branchId,
                                    sp.getServicePointId());
                        }

                        if (currentUserStatus != null) {
                            sp.setCurrentWorkProfileId(currentUserStatus.getWorkProfileId());
                            sp.setCurrentWorkProfileName(currentUserStatus.getWorkProfileName());
                        }
                    }

                    ServicePointData dto = createServicePointDataObject(branchId, branchName, sp);
                    list.add(dto);
                }
            }
        }
        return list;
    }

    /**
     * Returns true and records false for a branch seen for the first time, returns true for a
     * branch flagged true, and returns false otherwise. The caller then stores false after a
     * successful reload.
     */
    private boolean isServicePointCacheResetForBranchNeeded(Integer branchId) {
        boolean initialize = false;
        if (branchResetStateMap.containsKey(branchId) && branchResetStateMap.get(branchId)) {
            initialize = true;
        } else if (!branchResetStateMap.containsKey(branchId)) {
            branchResetStateMap.put(branchId, false);
            initialize = true;
        }
        return initialize;
    }

    protected ServicePointData createServicePointDataObject(Integer branchId, String branchName, MIServicePoint sp) {
        ServicePointData dto = new ServicePointData();
        dto.setId(sp.getServicePointId());
        dto.setName(sp.getServicePointName());
        dto.setBranchId(branchId);
        dto.setBranchName(branchName);
        dto.setCurrentCustomerName(sp.getCurrentCustomerName());
        dto.setCurrentServiceName(sp.getCurrentServiceName());
        dto.setCurrentTicketNumber(sp.getCurrentTicketNumber());
        dto.setCustomersServed(sp.getCustomersServed());

        // A start time of 0 means no visit is in progress. Otherwise the elapsed milliseconds are
        // cut to whole seconds, for example 90,500 ms gives 90.
        if (sp.getVisitCallStartTimeForVisit() == 0) {
            dto.setCurrentTransactionTime(0);
        } else {
            Long timeInSeconds = (System.currentTimeMillis() - sp.getVisitCallStartTimeForVisit()) / 1000;
            dto.setCurrentTransactionTime(timeInSeconds.intValue());
        }

        if (sp.getVisitCallStartTimeForCurrentService() == 0) {
            dto.setCurrentServiceCurrentTransactionTime(0);
        } else {
            Long timeInSeconds = (System.currentTimeMillis() - sp.getVisitCallStartTimeForCurrentService()) / 1000;
            dto.setCurrentServiceCurrentTransactionTime(timeInSeconds.intValue());
        }

        if (sp.getCurrentVisitEvent() != null) {
            // The visit id is copied only when the current visit event carries a visitId
            // parameter, and it is cast to Long.
            if (sp.getCurrentVisitEvent().getParameter("visitId") != null) {
                dto.setCurrentVisitId((Long) sp.getCurrentVisitEvent().getParameter("visitId"));
            }
        }

        dto.setStaffId(sp.getStaffId());
        dto.setStaffName(sp.getStaffName());
        dto.setStaffFullName(sp.getStaffFullName());

        dto.setWorkProfileId(sp.getCurrentWorkProfileId());
        dto.setWorkProfileName(sp.getCurrentWorkProfileName());

        dto.setStatus(sp.getStatus());
        dto.setServiceTargetTransTime(sp.getTargetServiceTransactionTime());
        return dto;
    }

    public Integer getTargetTransactionForService(Integer branchId, Integer serviceId) {
        return waitingTimeManagerBean.getTargetTransactionForService(branchId, serviceId);
    }

    private void initializeServicePointCacheForBranch(Integer branchId) throws QException {
        List<ServicePointJpa> servicePoints = servicePointDao.getServicePoints(branchId);
        initializeServicePointCache(servicePoints);
    }

    /**
     * Adds an empty MIServicePoint for ids not yet cached, then refreshes the status and name of
     * every listed point. Runtime fields such as staff and the current visit on existing entries
     * are kept.
     */
    private void initializeServicePointCache(List<ServicePointJpa> servicePoints) {

        for (ServicePointJpa servicePointJpa : servicePoints) {
            Long servicePointId = servicePointJpa.getId();
            if (!servicePointCache.isKeyInCache(servicePointJpa.getId())) {
                servicePointCache
                        .put(new QPCacheElement(servicePointId,
                                new MIServicePoint(servicePointId)));
            }
            if (servicePointCache.isKeyInCache(servicePointId)) {
                MIServicePoint sp = (MIServicePoint) servicePointCache.get(servicePointId).getObjectValue();
                sp.setServicePointStatus(servicePointJpa.getState());
                sp.setServicePointName(servicePointJpa.getName());
            }
        }
    }

    /**
     * Builds one configuration per branch known to branchManager, keyed by branch id.
     */
    private Map<Integer, MIBranchCfmConfiguration> loadBranchConfigurations() throws QException {
        Map<Integer, MIBranchCfmConfiguration> conf = new HashMap<>();

        List<Branch> branches = branchManager.findAllBranches();
        for (Branch branch : branches) {
            MIBranchCfmConfiguration branchCfg = getBranchCfmConfigForBranch(branch);
            conf.put(branch.getId(), branchCfg);
        }

        return conf;
    }

    /**
     * Combines the branch's services and its work profiles, which include calling-rule queues,
     * into the shape WaitingTimeManagerBean consumes.
     */
    private MIBranchCfmConfiguration getBranchCfmConfigForBranch(Branch branch) throws QException {
        MIBranchCfmConfiguration branchCfg = new MIBranchCfmConfiguration();
        branchCfg.setBranchId(branch.getId());
        branchCfg.setBranchName(branch.getName());

        branchCfg.setServices(loadBranchServices(branch.getId()));
        branchCfg.setWorkProfiles(loadWorkProfiles(branch.getId()));
        return branchCfg;
    }

    private MIBranchWorkProfiles loadWorkProfiles(Integer branchId) throws QException {

        MIBranchWorkProfiles map = new MIBranchWorkProfiles(branchId);
        List<WorkProfileJpa> workProfiles = workProfileDao.findByBranchWithCallingRules(branchId);
        for (WorkProfileJpa workProfile : workProfiles) {

            Set<Long> queues = getQueuesFromWorkProfile(workProfile, branchId);
            map.addWorkProfile(new MIWorkProfile(workProfile.getId(), workProfile.getName(), queues));
        }

        return map;
    }

    /**
     * A queue id is computed from the branch id and the queue template's orig id, so the same
     * template yields different queue ids in different branches. The set keeps each id once across
     * all calling rules.
     */
    private Set<Long> getQueuesFromWorkProfile(WorkProfileJpa workProfile, Integer branchId) {
        Set<Long> queueIds = new HashSet<Long>();
        for (CallingRuleJpa jpa : workProfile.getCallingRules()) {
            for (CallingRuleToQueueTemplateJpa rel : jpa.getCallingRuleToQueueTemplates()) {
                Integer queueTemplateOrigId = rel.getQueueTemplate().getOrigId();
                Long calculatedQueueId = CommonUtil.calculateQueueId(branchId, queueTemplateOrigId);
                if (!queueIds.contains(calculatedQueueId)) {
                    queueIds.add(calculatedQueueId);
                }
            }
        }
        return queueIds;
    }

    private MIBranchServices loadBranchServices(Integer branchId) throws QException {
        MIBranchServices map = new MIBranchServices();
        List<ServiceJpa> services = serviceManager.getServices(branchId);
        for (ServiceJpa service : services) {
            Integer txTime = service.getTargetTransactionTime();
            // A service without a target transaction time gets DEFAULT_EXPECTED_TX_TIME, 60.
            if (txTime == null) {
                txTime = DEFAULT_EXPECTED_TX_TIME;
            }

            map.addService(new MIServiceInfo(service.getId(), service.getInternalName(), txTime));
        }

        return map;
    }

    /**
     * Disposes each branch visit cache, then the shared caches when present, and clears the reset
     * flags; workProfileTmpStorage and the waiting-time manager are not cleared.
     */
    @PreDestroy
    public void teardown() {
        tearDownVisitCache();
        if (metricsCache != null) {
            metricsCache.dispose();
        }
        if (this.servicePointCache != null) {
            this.servicePointCache.dispose();
        }

        branchResetStateMap.clear();
    }

    protected void tearDownVisitCache() {
        for (Integer branchId : branchVisitCache.keySet()) {
            branchVisitCache.get(branchId).dispose();
        }
    }

    /**
     * Exceptions from the handler are logged and not rethrown, so one failing event does not reach
     * the sender.
     */
    @Override
    public void handleEvent(Event event) {
        try {
            miEventHandler.handleCfmEvent(event);
        } catch (Exception e) {
            log.error("Could not handle event " + event.getEventName() + ": " + e.getMessage());
        }
    }

    @Override
    public Result handleCommand(Command command, Object caller) throws QException {
        // Each MI command reads a Integer branchId and a Long queueId parameter, and parameters of
        // other types fail the cast. A command that is not MI, or not one of the five names, ends
        // in the QRuntimeException below.
        if (command.getCommandType() == CommandType.MI) {
            Integer branchId = null;
            Long queueId = null;
            switch (command.getCommand()) {
                case "MI_GET_APPOINTMENT_WAITING_TIME":
                    branchId = (Integer) command.getParameter("branchId");
                    queueId = (Long) command.getParameter("queueId");
                    return new QPResult(getAppointmentWaitingTime(branchId, queueId));
                case "MI_GET_ESTIMATED_WAITING_TIME":
                    branchId = (Integer) command.getParameter("branchId");
                    queueId = (Long) command.getParameter("queueId");
                    return new QPResult(getEstimatedWaitingTime(branchId, queueId));
                case "MI_GET_CUSTOMERS_SERVED":
                    branchId = (Integer) command.getParameter("branchId");
                    queueId = (Long) command.getParameter("queueId");
                    return new QPResult(getCustomersServed(branchId, queueId));
                case "MI_GET_NUMBER_OF_SERVICES_SERVED":
                    branchId = (Integer) command.getParameter("branchId");
                    queueId = (Long) command.getParameter("queueId");
                    return new QPResult(getNumberOfServicesServed(branchId, queueId));
                case "MI_GET_OPEN_SERVICE_POINTS":
                    branchId = (Integer) command.getParameter("branchId");
                    queueId = (Long) command.getParameter("queueId");
                    return new QPResult(getOpenServicePoints(branchId, queueId));
            }
        }
        throw new QRuntimeException("Unknown Command: " + command.getCommand() +
                ". We don't serve your kind here.");
    }

    /**
     * Adds the visit's id, branch and ticket to the copied event parameters, and adds the
     * appointment id only when the visit has one; the visit must be non-null.
     */
    private QPEvent toQpEvent(VisitEventJpa evt) {
        QPEvent qpEvent = getMIEvent(evt);
        qpEvent.setParameter("visitId", evt.getVisit().getId());
        qpEvent.setParameter("branchId", evt.getVisit().getBranchId());
        qpEvent.setParameter("ticket", evt.getVisit().getTicketId());

        if (evt.getVisit().getAppointmentId() != null) {
            qpEvent.setParameter("appointmentId", evt.getVisit().getAppointmentId());
        }
        return qpEvent;
    }

    /**
     * The event is built with type CFM and then relabelled MI, keeping its name, time, unit, sort
     * order and a copy of its parameters.
     */
    private QPEvent getMIEvent(EventJpa evt) {
        QPEvent qpEvent = new QPEvent(evt.getEventName(), evt.getEventTime(), EventType.CFM,
                evt.getUnitId(), evt.getSortOrder(), evt.copyParameters());
        qpEvent.setEventType(EventType.MI);
        return qpEvent;
    }

    private QPEvent toQpEvent(StaffEventJpa evt) {
        QPEvent qpEvent = getMIEvent(evt);
        qpEvent.setParameter("branchId", evt.getBranchId());

        return qpEvent;
    }

    /**
     * Empties every branch visit cache, the metrics cache and the service-point cache. It then
     * flags every branch already in branchResetStateMap, so getServicePointData reloads its
     * service points on the next call.
     */
    private void resetCaches() {
        removeAllFromVisitCache();
        metricsCache.removeAll();
        servicePointCache.removeAll();
        // mark all branches as reset
        markAllBranchesAsReset();
    }

    private void markAllBranchesAsReset() {
        for (Map.Entry<Integer, Boolean> entry : branchResetStateMap.entrySet()) {
            entry.setValue(true);
        }
    }

    protected void removeAllFromVisitCache() {
        if (branchVisitCache != null) {
            for (Integer branchId : branchVisitCache.keySet()) {
                branchVisitCache.get(branchId).removeAll();
            }
        }
    }

    /**
     * Rebuilds and replays the waiting-time manager for all branches first, and then clears the
     * caches.
     */
    void reset() throws QException {
        initializeWaitingTimeManager();
        resetCaches();
    }

    /**
     * Clears the branch's visits, metrics, temporary work-profile entries and reload flag. The
     * service-point cache and the waiting-time manager are left as they are.
     */
    void deleteBranch(Integer branchId) throws QException {
        resetVisitCache(branchId);
        resetMetricsCache(branchId);
        resetWorkProfileTmpStorage(branchId);
        branchResetStateMap.remove(branchId);
    }

    /**
     * resetCachesForBranch sets the reload flag to true; the service points are then reloaded
     * right away and the flag is set back to false, so the next getServicePointData does not
     * reload again.
     */
    void reset(Integer branchId) throws QException {
        BranchJpa branch = branchManager.getBranch(branchId);
        initializeWaitingTimeManagerForBranch(branch);
        resetCachesForBranch(branch);
        initializeServicePointCacheForBranch(branchId);
        branchResetStateMap.put(branchId, Boolean.FALSE);
    }

    void resetCachesForBranch(BranchJpa branch) throws QException {
        resetVisitCache(branch.getId());
        resetMetricsCache(branch.getId());
        resetServicePointCache(branch);
        resetWorkProfileTmpStorage(branch.getId());
    }

    private void resetWorkProfileTmpStorage(Integer branchId) {
        Set<String> keysToDelete = new HashSet<String>();
        try {
            for (Map.Entry<String, QPEvent> entry : getWorkProfileTmpStorage().entrySet()) {
                String key = entry.getKey();
                // The branch id is the second "/"-separated part of the key. A key without one, or
                // with a non-numeric part, throws, which is logged and stops the scan, but keys
                // already collected are still removed.
                Integer keyBranchId = Integer.parseInt(key.split("/")[1]);
                if (branchId.equals(keyBranchId)) {
                    keysToDelete.add(key);
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Error deleting workProfile temp storage items for branch {}, message: {}", branchId,
                        e.getMessage());
            }
        }
        // Removal takes place after the scan, in its own loop, so the map is not changed while its
        // entries are being iterated.
        for (String keyToDelete : keysToDelete) {
            getWorkProfileTmpStorage().remove(keyToDelete);
        }
    }

    /**
     * Removes the cache entry for each of the branch's units and flags the branch for reload; it
     * returns early without flagging when the cache has not been created yet.
     */
    private void resetServicePointCache(BranchJpa branch) throws QException {
        if (getServicePointCache() == null) {
            return;
        }
        List<UnitJpa> units = branch.getUnits();
        if (units != null) {
            for (UnitJpa unitItem : units) {
                Long servicePointId = unitItem.getId();
                if (getServicePointCache().isKeyInCache(servicePointId)) {
                    getServicePointCache().remove(servicePointId);
                }
            }
        }
        branchResetStateMap.put(branch.getId(), Boolean.TRUE);
    }

    private void resetMetricsCache(Integer branchId) {
        if (getMetricsCache().isKeyInCache(branchId)) {
            getMetricsCache().remove(branchId);
        }
    }

    private void resetVisitCache(Integer branchId) {
        // Returns early so that a reset does not create a cache for a branch that never had one.
        if (!branchVisitCache.containsKey(branchId)) {
            return;
        }
        QPCache visitsCache = getVisitCacheForBranch(branchId);
        visitsCache.removeAll();
    }

    /**
     * Guards the casts to MIVisit in the query methods; the cache can return null elements for
     * keys it listed.
     */
    protected boolean isValidVisitElement(QPCacheElement elem) {
        return elem != null && elem.getObjectValue() != null &&
                elem.getObjectValue() instanceof MIVisit;
    }

    QPCache getMetricsCache() {
        return metricsCache;
    }

    QPCache getServicePointCache() {
        return servicePointCache;
    }

    /**
     * Does nothing for a service point that is not cached yet; the next cache initialization sets
     * its state from the database.
     */
    public void setServicePointState(Long servicePointId, ServicePointState state) {
        if (getServicePointCache().isKeyInCache(servicePointId)) {
            MIServicePoint sp = (MIServicePoint) getServicePointCache().get(servicePointId).getObjectValue();
            sp.setServicePointStatus(state);
        }
    }

    WaitingTimeManagerBean getWaitingTimeManagerBean() {
        return waitingTimeManagerBean;
    }

    protected void setWaitingTimeManagerBean(WaitingTimeManagerBean waitingTimeManagerBean) {
        this.waitingTimeManagerBean = waitingTimeManagerBean;
    }

    Map<String, QPEvent> getWorkProfileTmpStorage() {
        return workProfileTmpStorage;
    }

    /**
     * Runs once on the executor thread started by init. It waits for system initialization, builds
     * the MI state, and then registers the parent as MI command handler and event listener.
     */
    class InitRunner implements Runnable {
        final ManagementInformationCacheBean parent;

        InitRunner(ManagementInformationCacheBean parent) {
            this.parent = parent;
        }

        @Override
        public void run() {

            // Polls every 500 ms; an interrupt ends the runner without initializing or registering
            // anything.
            while (!JIQLInitializationManagerBean.initialized) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    return;
                }
            }
            log.info("Initializing MI cache");

            // Initialize this manager instance only once configuration data is available
            synchronized (ConfigurationManagerBean.CONFIGURATION_SEMAPHORE) {
                try {
                    // Runs under the configuration semaphore so that configuration data does not
                    // change while it is being read. A QException is logged, and the handlers
                    // below are registered anyway.
                    initializeWaitingTimeManager();
                } catch (QException e) {
                    log.error("Could not initialize MI cache {} ", e.getMessage(), e);
                }
            }

            // Registration comes last, so commands and events reach the bean only after the
            // initial replay has been attempted.
            connectionManager.getCommandHandlerRegistryBean()
                    .registerCommandHandler(CommandType.MI.name(), new BasicCommandHandlerResolver(parent));

            connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.MI.name(),
                    new BasicEventListenerResolver(parent));
        }

    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void setWorkProfileDao(WorkProfileDao workProfileDao) {
        this.workProfileDao = workProfileDao;
    }

    public void setVisitManager(VisitManager visitManager) {
        this.visitManager = visitManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setServicePointDao(ServicePointDao servicePointDao) {
        this.servicePointDao = servicePointDao;
    }

    /**
     * init replaces this handler with a new ManagementInformationEventHandlerBean, so a value set
     * here lasts only if it is set after init.
     */
    public void setMiEventHandler(ManagementInformationEventHandler miEventHandler) {
        this.miEventHandler = miEventHandler;
    }

    public void setServicePointManager(ServicePointManager servicePointManager) {
        this.servicePointManager = servicePointManager;
    }

    @Autowired
    public void setStaffEventManager(StaffEventManagerBean staffEventManager) {
        this.staffEventManager = staffEventManager;
    }

}
