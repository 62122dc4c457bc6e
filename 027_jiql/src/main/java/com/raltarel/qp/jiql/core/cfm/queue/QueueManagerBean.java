/*
 * Places visits into branch queues and takes them out again, using an in-memory queue cache backed
 * by persisted queue rows. Incoming visits are routed through the service group's segmentation
 * rules to a normal, appointment or delay queue. They get a ticket id and are inserted according
 * to a sort policy. Delayed adds and transfers park the visit in a per-branch delay queue and
 * schedule a VisitDelayTask to finish the move later. Calls pick a queue through the work profile
 * manager and poll or delete from the cache. Reset, statistics and lookup methods share the cached
 * early-call setting and the queue cache with these paths.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.cfm.SegmentationConditionEvaluator;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.Queues;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.cfm.displayqueue.AppContext;
import com.raltarel.qp.jiql.core.cfm.queue.delay.VisitDelayTask;
import com.raltarel.qp.jiql.core.domain.app.AppointmentJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueInfo;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplate;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SegmentationRuleConditionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceToServiceGroupDao;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitDao;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Keeps no per-visit state of its own. The only mutable field besides the injected collaborators
 * is the cached early-call minutes value, which resetQueues clears.
 */
public class QueueManagerBean implements QueueManager {

    private final Logger log = LoggerFactory.getLogger(QueueManagerBean.class);

    /**
     * Orig id given to the delay queue template when getDelayQueueTemplate has to create it.
     * getVisitsInDelayQueue uses the same value to look that template up again.
     */
    public static final int DELAY_QUEUE_ORIG_ID = -3;

    /**
     * A single shared instance with no queue id, returned by updateAppointmentQueue in place of an
     * appointment queue whose visit may not be called yet.
     */
    private final QPQueue emptyQueue = new QPQueue(null, 0, null, null);

    /**
     * Has three states: null means the system parameter has not been read yet, Integer.MIN_VALUE
     * means it is unset or unparsable, and any other value is the parsed minute offset.
     * resetQueues puts it back to null so the parameter is read again.
     */
    private Integer appointmentBlockEarlyVisitInMinutes = null;

    private ConnectionManager connectionManager;
    /**
     * Used only for queues whose template type is APPOINTMENT_QUEUE. All other queue types use
     * ticketIdGenerator.
     */
    private TicketIdGenerator appointmentTicketIdGenerator;
    private QueueDao queueDao;
    private QueueElementManagerBean queueElementManagerBean;
    private QueueTemplateDao queueTemplateDao;
    private ServiceToServiceGroupDao serviceToServiceGroupDao;
    private WorkProfileManager workProfileManager;
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;
    private BranchManager branchManager;
    private VisitDao visitDao;
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private QueueCacheManager queueCacheManager;
    /**
     * Created here rather than injected, so non-appointment ticket ids always come from a
     * DefaultTicketIdGenerator.
     */
    private TicketIdGenerator ticketIdGenerator = new DefaultTicketIdGenerator();
    private SystemParameterCache systemParameterCache;

    public QueueManagerBean() {}

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setAppointmentTicketIdGenerator(TicketIdGenerator appointmentTicketIdGenerator) {
        this.appointmentTicketIdGenerator = appointmentTicketIdGenerator;
    }

    public void setQueueDao(QueueDao queueDao) {
        this.queueDao = queueDao;
    }

    @Autowired
    public void setQueueElementManagerBean(QueueElementManagerBean queueElementManagerBean) {
        this.queueElementManagerBean = queueElementManagerBean;
    }

    public void setQueueTemplateDao(QueueTemplateDao queueTemplateDao) {
        this.queueTemplateDao = queueTemplateDao;
    }

    @Autowired
    public void setQueueCacheManager(QueueCacheManager queueCacheManager) {
        this.queueCacheManager = queueCacheManager;
    }

    public void setServiceToServiceGroupDao(ServiceToServiceGroupDao serviceToServiceGroupDao) {
        this.serviceToServiceGroupDao = serviceToServiceGroupDao;
    }

    public void setWorkProfileManager(WorkProfileManager workProfileManager) {
        this.workProfileManager = workProfileManager;
    }

    public void setThreadPoolTaskScheduler(ThreadPoolTaskScheduler threadPoolTaskScheduler) {
        this.threadPoolTaskScheduler = threadPoolTaskScheduler;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void setVisitDao(VisitDao visitDao) {
        this.visitDao = visitDao;
    }

    public void setWorkProfileDao(WorkProfileDao workProfileDao) {
        // NOP dependency for a NOP method
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    /**
     * Answers which queue a visit with these parameters would land in, without creating or
     * enqueueing anything. A transient VisitJpa holding only the branch and parameters is run
     * through the same segmentation as a real add. Because that visit has no appointment id,
     * findQueue never picks an appointment-queue rule for it.
     */
    @Override
    public QueueInfo getQueueIdAccordingToSegmentation(Integer branchId, Integer serviceOrigId, String timeZone,
            Map<String, String> visitParameters) throws QException {

        ServiceGroupJpa serviceGroupJpa = serviceToServiceGroupDao.findByBranchAndService(branchId, serviceOrigId);

        // The visit only feeds the condition evaluators and is never persisted or queued. A null
        // queue from findQueue would fail at queue.getId().
        VisitJpa visit = new VisitJpa(branchId, (String)null, visitParameters);
        QueueJpa queue = findQueue(branchId, serviceGroupJpa, visit, timeZone);
        return queueCacheManager.getInfoForQueue(branchId, queue.getId());
    }

    /**
     * Convenience overload for visits without an appointment. It passes a null appointment, so it
     * must not resolve to an APPOINTMENT_QUEUE, whose insert reads the appointment's start time.
     */
    @Override
    public QueueElementJpa addVisitToQueue(EventTime eventTime, Integer branchId, VisitJpa visit, Integer delay,
            Integer currentServiceOrigId, String timezone, TransferSortPolicy sortPolicy) throws QException {
        return addVisitToQueue(eventTime, branchId, visit, delay, currentServiceOrigId, timezone, null, sortPolicy);
    }

    /**
     * Resolves the target queue and assigns a ticket id before anything else, so the ticket id
     * exists even on the delayed path. With a positive delay the visit is parked in the delay
     * queue and the method returns immediately. With a null or non-positive delay it is inserted
     * into the target queue directly.
     */
    @Override
    public QueueElementJpa addVisitToQueue(EventTime eventTime, Integer branchId, VisitJpa visit, Integer delay,
            Integer currentServiceOrigId, String timezone, AppointmentJpa appointment, TransferSortPolicy sortPolicy) throws QException {
        ServiceGroupJpa serviceGroupJpa = serviceToServiceGroupDao
                .findByBranchAndService(branchId, currentServiceOrigId);

        QueueJpa queue = findQueue(branchId, serviceGroupJpa, visit, timezone);

        setTicketId(visit, queue);

        // These parameters record where the visit must go once the delay ends. sortPolicy must be
        // non-null on this path because its name() is stored.
        if (delay != null && delay.intValue() > 0) {
            visit.setParameter("queueIdAfterDelay", queue.getId());
            visit.setParameter("queueNameAfterDelay", queue.getQueueTemplate().getName());
            visit.setParameter("queueLogicIdAfterDelay", queue.getQueueTemplate().getOrigId());
            visit.setParameter("sortPolicyAfterDelay", sortPolicy.name());
            scheduleAddVisitToQueue(eventTime, branchId, visit, delay, queue, timezone, appointment, sortPolicy);
            // The returned element points at the destination queue, not at the delay-queue element
            // that scheduleAddVisitToQueue actually inserted, and it is not itself stored in the
            // cache.
            return new QueueElementJpa(queue, visit);
        }
        return addVisitToQueue(eventTime, queue, visit, appointment, timezone, sortPolicy);
    }

    /**
     * A ticket id already on the visit is kept. Otherwise a "ticket" visit parameter takes
     * priority over generating one from the queue.
     */
    protected void setTicketId(VisitJpa visit, QueueJpa queue) throws QException {
        if (visit.getTicketId() != null) {
            return;
        }

        if (visitParametersContainTicketId(visit)) {
            setTicketIdFromVisitParameters(visit, visit.getBranchId());
        } else {
            setTicketIdFromQueue(visit, queue);
        }
    }

    /**
     * Only checks for a non-null value, so an empty string in the "ticket" parameter still counts
     * as a supplied ticket id.
     */
    protected boolean visitParametersContainTicketId(VisitJpa visit) {
        String ticketId = (String) visit.getParameterMap().get("ticket");
        return ticketId != null;
    }

    /**
     * Rejects the supplied ticket with E8083 if any visit in the same branch already has that
     * ticket id, so ticket ids stay unique per branch.
     */
    protected void setTicketIdFromVisitParameters(VisitJpa visit, Integer branchId) throws QException {
        String ticketId = (String) visit.getParameterMap().get("ticket");
        VisitJpa otherVisit = visitDao.findByTicketId(ticketId, branchId);
        if (otherVisit != null) {
            throw new QException(QExceptionCode.E8083, new String[] { ticketId, branchId.toString() });
        }
        visit.setTicketId(ticketId);
    }

    /**
     * Asks the queue's generator for ticket ids until one is found that no visit in the branch
     * already uses. startNumber records the queue's current number on entry. If a candidate is
     * taken and the current number is back at that starting value, E8042 is thrown instead of
     * looping forever.
     */
    protected void setTicketIdFromQueue(VisitJpa visit, QueueJpa queue) throws QException {
        String ticketId = null;
        boolean searchForUniqueNumber = true;
        int startNumber = queue.getCurrentNumber();
        while (searchForUniqueNumber) {
            // The generator is chosen anew on each pass, but the template type does not change
            // inside the loop.
            if (queue.getQueueTemplate().getQueueType() == QueueType.APPOINTMENT_QUEUE) {
                ticketId = appointmentTicketIdGenerator.getTicketId(queue, queue.getQueueTemplate(), true);
            } else {
                ticketId = ticketIdGenerator.getTicketId(queue, queue.getQueueTemplate(), true);
            }
            VisitJpa exisitingVisit = visitDao.findByTicketId(ticketId, visit.getBranchId());
            if (exisitingVisit == null) {
                searchForUniqueNumber = false;
            }
            // Checked only after a collision. A unique ticket on the first try ends the loop even
            // if the current number did not move.
            if (searchForUniqueNumber && startNumber == queue.getCurrentNumber()) {
                throw new QException(QExceptionCode.E8042);
            }
        }
        visit.setTicketId(ticketId);
    }

    /**
     * Builds the element for the actual destination queue, stamps the times, inserts it into the
     * cache according to the queue type, and then persists the queue. Any ticket numbering change
     * made while the ticket id was assigned is saved by that final update.
     */
    protected QueueElementJpa addVisitToQueue(EventTime eventTime, QueueJpa queue, VisitJpa visit,
            AppointmentJpa appointment, String timeZone, TransferSortPolicy sortPolicy) throws QException {
        QueueElementJpa newQueueElement = new QueueElementJpa(queue, visit);
        newQueueElement.setEnterQueueTime(eventTime.getEventTime());
        // For a visit that carries an enterQueueTime parameter, the create time is taken from its
        // first visit event instead of now. This assumes the event list is non-empty.
        if (visit.getParameter("enterQueueTime") == null) {
            newQueueElement.setVisitCreateTime(eventTime.getEventTime());
        } else {
            newQueueElement.setVisitCreateTime(visit.getVisitEvents().get(0).getEventTime());
        }

        switch (queue.getQueueTemplate().getQueueType()) {
            case QUEUE:
                newQueueElement.setInsertType(sortPolicy);
                insertVisitInQueue(sortPolicy, newQueueElement, visit);
                break;
            // Appointment queues ignore the caller's sort policy. They need an appointment id
            // (otherwise E8061) and are always sorted by the appointment start time stored as the
            // visit create time.
            case APPOINTMENT_QUEUE:
                if (visit.getAppointmentId() == null) {
                    throw new QException(QExceptionCode.E8061);
                }
                setVisitCreateTimeBasedOnAppointmentStartTime(appointment, timeZone, newQueueElement);
                newQueueElement.setInsertType(TransferSortPolicy.SORTED);
                queueCacheManager.insertSortedInQueue(newQueueElement, visit);
                break;
            // Other queue types (delay queues) are not added to the cache here, but the queue is
            // still updated below.
            default:
                log.debug("addVisitToQueue with queue type not effecting queue cache");
        }

        queueDao.update(queue);
        return newQueueElement;
    }

    /**
     * Parses the appointment's start time in the given time zone and stores it, formatted, as the
     * element's visit create time. SORTED insertion and updateAppointmentQueue then work on the
     * appointment start rather than the real creation time. appointment must be non-null.
     */
    protected void setVisitCreateTimeBasedOnAppointmentStartTime(AppointmentJpa appointment, String timeZone,
            QueueElementJpa queueElement) {
        DateTime visitCreateTimeDateTime = timeUtilV2.parseToDateTimeInTimeZone(appointment.getStartTime(), timeZone);
        String visitCreateTime = timeUtilV2.formatAsString(visitCreateTimeDateTime);
        queueElement.setVisitCreateTime(visitCreateTime);
    }

    /**
     * Puts the visit at the end of the branch delay queue, with the destination's time rules and
     * sort policy recorded on the element, then schedules a VisitDelayTask to move it on. The task
     * is created with recycle false, which is what distinguishes a new visit from a delayed
     * transfer.
     */
    private QueueElementJpa scheduleAddVisitToQueue(EventTime eventTime, Integer branchId, VisitJpa visit,
            Integer delay, QueueJpa queue, String timeZone, AppointmentJpa appointment, TransferSortPolicy sortPolicy)
            throws QException {
        QueueJpa delayQueue = createDelayQueueIfNeeded(visit);

        QueueElementJpa newQueueElement = new QueueElementJpa(delayQueue, visit);
        // Times are chosen by the destination queue's type, not by the delay queue's, so the
        // element already carries the values it needs in its final queue.
        setCreateAndEnterTimeForDelayedInsertForNewVisit(eventTime, queue, newQueueElement, appointment, timeZone);
        setSortPolicyOnQueueElement(sortPolicy, newQueueElement);

        // Unlike a delayed transfer, a delayed add always appends to the delay queue, whatever
        // sort policy is recorded on the element.
        newQueueElement = queueCacheManager.addLastInQueue(newQueueElement, visit);

        // delay is in seconds. For example, delay 30 gives an execute time 30000 ms after now.
        Date executeTime = new Date(System.currentTimeMillis() + delay * 1000);
        ApplicationContext ctx = AppContext.getApplicationContext();
        // A new task bean is taken from the Spring context for every scheduled move, so each
        // delayed visit gets its own configured task instance.
        VisitDelayTask task = ctx.getBean(VisitDelayTask.class);
        task.setVisit(visit);
        task.setToBranchId(branchId);
        task.setTimeZone(timeZone);
        task.setRecycle(false);
        threadPoolTaskScheduler.schedule(task, executeTime);
        return newQueueElement;
    }

    /**
     * A null policy is recorded as LAST, so a later insert always has a concrete policy.
     */
    protected void setSortPolicyOnQueueElement(TransferSortPolicy sortPolicy, QueueElementJpa newQueueElement) {
        if (sortPolicy == null) {
            newQueueElement.setInsertType(TransferSortPolicy.LAST);
        } else {
            newQueueElement.setInsertType(sortPolicy);
        }
    }

    /**
     * There is one delay queue per branch. Its id is derived from the branch id and the delay
     * template's database id. The queue is looked up first and created through the cache manager
     * only when missing.
     */
    protected QueueJpa createDelayQueueIfNeeded(VisitJpa visit) throws QException {
        Long delayQueueId = CommonUtil.calculateDelayQueueId(visit.getBranchId(), getDelayQueueTemplate().getId());

        QueueJpa delayQueue = (QueueJpa) queueDao.findById(delayQueueId);
        if (delayQueue == null) {
            QueueJpa queueJpa = new QueueJpa(visit.getBranchId(), getDelayQueueTemplate());
            delayQueue = queueCacheManager.createQueue(queueJpa);
        }
        return delayQueue;
    }

    /**
     * QUEUE destinations use the event time for both create and enter time. APPOINTMENT_QUEUE
     * destinations use the appointment start as create time and the event time as enter time. Any
     * other type leaves both unset.
     */
    protected void setCreateAndEnterTimeForDelayedInsertForNewVisit(EventTime eventTime, QueueJpa destinationQueue,
            QueueElementJpa queueElement, AppointmentJpa appointment, String timeZone) {
        switch (destinationQueue.getQueueTemplate().getQueueType()) {
            case QUEUE:
                queueElement.setVisitCreateTime(eventTime.getEventTime());
                queueElement.setEnterQueueTime(queueElement.getVisitCreateTime());
                break;
            case APPOINTMENT_QUEUE:
                setVisitCreateTimeBasedOnAppointmentStartTime(appointment, timeZone, queueElement);
                queueElement.setEnterQueueTime(eventTime.getEventTime());
                break;
            default:
                break;
        }
    }

    /**
     * Finds the delay template by the name "delayQueue" and creates it on first use with
     * DELAY_QUEUE_ORIG_ID and type DELAY_QUEUE. If several templates share the name, the first one
     * returned is used.
     */
    private QueueTemplateJpa getDelayQueueTemplate() throws QException {
        QueueTemplateJpa delayQueueTemplate = null;
        List<QueueTemplateJpa> queueTemplateJpaList = queueTemplateDao.findByName("delayQueue");
        if (queueTemplateJpaList == null || queueTemplateJpaList.size() == 0) {
            QueueTemplateJpa queueTemplateJpa = new QueueTemplateJpa();
            queueTemplateJpa.setOrigId(DELAY_QUEUE_ORIG_ID);
            queueTemplateJpa.setName("delayQueue");
            queueTemplateJpa.setQueueType(QueueType.DELAY_QUEUE);
            delayQueueTemplate = queueTemplateDao.create(queueTemplateJpa);
        } else {
            delayQueueTemplate = queueTemplateJpaList.get(0);
        }
        return delayQueueTemplate;
    }

    /**
     * Picks the template from the first matching segmentation rule and falls back to the service
     * group's own template when none match. It then derives the concrete branch queue for that
     * template's type. Any other queue type yields null.
     */
    protected QueueJpa findQueue(Integer branchId, ServiceGroupJpa serviceGroup, VisitJpa visit, String timezone)
            throws QException {

        QueueJpa queue = null;
        QueueTemplateJpa queueTemplate = evaluateSegmentationRules(serviceGroup.getSegmentationRules(), visit, timezone);
        if (queueTemplate == null) {
            queueTemplate = serviceGroup.getQueueTemplate();
        }

        switch (queueTemplate.getQueueType()) {
            case QUEUE:
                queue = getNormalQueue(branchId, queueTemplate);
                break;
            case APPOINTMENT_QUEUE:
                queue = getAppointmentQueue(branchId, queueTemplate);
                break;
            case DELAY_QUEUE:
                queue = getDelayQueue(branchId, queueTemplate);
                break;
            default:
                break;
        }
        return queue;
    }

    /**
     * Rules are tried in list order and the first match wins. A matching rule that targets an
     * appointment queue is skipped when the visit has no appointment id or already has a ticket
     * id, and the next rule is tried. A null rule list returns null, which makes findQueue use the
     * default template.
     */
    protected QueueTemplateJpa evaluateSegmentationRules(List<SegmentationRuleJpa> segmentationRules, VisitJpa visit,
            String timeZone) throws QException {

        if (segmentationRules != null) {
            for (SegmentationRuleJpa segmentationRule : segmentationRules) {
                if (evaluateSegmentationRuleConditions(segmentationRule, visit, timeZone)) {
                    if (segmentationRule.getQueueTemplate().getQueueType() == QueueType.APPOINTMENT_QUEUE
                            && visit.getAppointmentId() == null) {
                        continue;
                    }
                    if (segmentationRule.getQueueTemplate().getQueueType() == QueueType.APPOINTMENT_QUEUE
                            && visit.getTicketId() != null) {
                        continue;
                    }
                    return segmentationRule.getQueueTemplate();
                }
            }
        }
        return null;
    }

    /**
     * Conditions are combined with AND and evaluation stops at the first false. A rule with no
     * conditions matches every visit.
     */
    protected boolean evaluateSegmentationRuleConditions(SegmentationRuleJpa segmentationRule, VisitJpa visit,
            String timeZone) throws QException {
        for (SegmentationRuleConditionJpa condition : segmentationRule.getSegmentationRuleConditions()) {
            // A fresh evaluator instance is built for every condition, so the visit, parameters,
            // time zone and queue type set below do not leak between conditions or calls.
            SegmentationConditionEvaluator conditionEvaluator = getSegmentationConditionEvaluator(
                    condition.getClassName());
            conditionEvaluator.setVisit(visit);
            conditionEvaluator.setParameters(condition.getParameters());
            conditionEvaluator.setTimeZone(timeZone);
            conditionEvaluator.setQueueType(segmentationRule.getQueueTemplate().getQueueType());
            if (conditionEvaluator.evaluate() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Instantiates the class named in the condition through its no-argument constructor. The class
     * must implement SegmentationConditionEvaluator. A missing class, a failed instantiation, an
     * access error or the wrong type all surface as E8038 carrying the class name.
     */
    protected SegmentationConditionEvaluator getSegmentationConditionEvaluator(String className) throws QException {

        try {
            Class<?> clazz = Class.forName(className);
            Object executor = clazz.newInstance();
            if (executor instanceof SegmentationConditionEvaluator) {
                return (SegmentationConditionEvaluator) executor;
            } else {
                throw new QException(QExceptionCode.E8038, new String[] { className });
            }
        } catch (ClassNotFoundException e) {
            throw new QException(QExceptionCode.E8038, new String[] { className });
        } catch (InstantiationException e) {
            throw new QException(QExceptionCode.E8038, new String[] { className });
        } catch (IllegalAccessException e) {
            throw new QException(QExceptionCode.E8038, new String[] { className });
        }
    }

    /**
     * The normal queue id is derived from the branch id and the template's orig id.
     */
    protected QueueJpa getNormalQueue(Integer branchId, QueueTemplate queueTemplate) throws QException {
        Long queueId = CommonUtil.calculateQueueId(branchId, queueTemplate.getOrigId());
        return queueDao.getQueue(queueId);
    }

    /**
     * Appointment queue ids use their own derivation from branch id and orig id, so a normal and
     * an appointment queue built from the same orig id get different ids.
     */
    protected QueueJpa getAppointmentQueue(Integer branchId, QueueTemplate queueTemplate) throws QException {
        Long queueId = CommonUtil.calculateAppointmentQueueId(branchId, queueTemplate.getOrigId());
        return queueDao.getQueue(queueId);
    }

    /**
     * Keyed by the template's database id rather than its orig id, which matches
     * createDelayQueueIfNeeded.
     */
    protected QueueJpa getDelayQueue(Integer branchId, QueueTemplate queueTemplate) throws QException {
        Long queueId = CommonUtil.calculateDelayQueueId(branchId, queueTemplate.getId());
        return queueDao.getQueue(queueId);
    }

    @Override
    public List<QueueInfo> getQueues(Integer branchId) throws QException {
        return queueCacheManager.getInfoForQueues(branchId);
    }

    /**
     * Builds the candidate queues for the work profile and lets the work profile manager choose
     * one. Returns null when it picks none. Otherwise it polls that queue's cache and records the
     * call in the work profile history.
     */
    @Override
    public QueueElementJpa nextVisit(Integer branchId, Integer workProfileId, SessionJpa session) throws QException {
        Map<Integer, Queue> queueMap = getQueuesForWorkProfile(branchId, workProfileId, session);
        Queue queue = workProfileManager.selectQueue(branchId, workProfileId, queueMap, session);
        if (queue == null) {
            return null;
        }

        QueueElementJpa queueElement = queueCacheManager.pollQueue(queue.getQueueId());
        // The history is updated with the selected queue even if pollQueue returned no element.
        workProfileManager.addOneCalledVisitToHistory(branchId, workProfileId, session.getUserId(), queue);
        return queueElement;
    }

    /**
     * Keys the map by queue template orig id. If two queues share an orig id, the later one in the
     * list replaces the earlier. The earliest call time is computed once and applied to every
     * queue.
     */
    protected Map<Integer, Queue> getQueuesForWorkProfile(Integer branchId, Integer workProfileId, SessionJpa session)
            throws QException {
        Map<Integer, Queue> queueMap = new HashMap<Integer, Queue>();
        List<QPQueue> queues = queueCacheManager.getQueueAndPoolInfoForWorkProfile(branchId, workProfileId,
                session.getUserId(), session.getServicePointId());
        DateTime earliestCallTime = getEarliestCallTimeForAppointment(session.getTimeZone());
        for (QPQueue queue : queues) {
            queueMap.put(queue.getQueueTemplateOrigId(), updateAppointmentQueue(queue, earliestCallTime));
        }
        return queueMap;
    }

    /**
     * Hides an appointment queue whose visit create time (the appointment start) is after the
     * earliest allowed call time by returning the shared empty queue. For example, with a 15
     * minute setting at 10:00, an appointment at 10:20 is hidden and one at 10:10 is callable.
     * Normal queues and queues without a create time pass through unchanged.
     */
    protected QPQueue updateAppointmentQueue(QPQueue queue, DateTime earliestCallTime) {
        if (earliestCallTime != null && queue.getVisitCreateTime() != null
                && queue.getQueueType().equals(QueueType.APPOINTMENT_QUEUE.toString())) {
            DateTime appointmentStartTime = timeUtilV2.parseToDateTime(queue.getVisitCreateTime());
            if (appointmentStartTime.isAfter(earliestCallTime)) {
                return emptyQueue;
            }
            return queue;
        }
        return queue;
    }

    /**
     * Returns null when the setting is not configured, which turns off appointment blocking in
     * updateAppointmentQueue. Otherwise it returns the branch's current time plus the configured
     * minutes.
     */
    protected DateTime getEarliestCallTimeForAppointment(String timeZone) throws QException {
        Integer appointmentBlockEarlyVisit = getAppointmentBlockEarlyVisitInMinutes();
        if (appointmentBlockEarlyVisit == Integer.MIN_VALUE) {
            return null;
        }
        DateTime currentTime = timeUtilV2.getCurrentTimeAsDateTime(timeZone);
        return currentTime.plusMinutes(appointmentBlockEarlyVisit);
    }

    /**
     * Reads the system parameter once and caches the outcome. MIN_VALUE is stored before parsing,
     * so a missing, empty or non-numeric value stays cached as "not configured" until resetQueues
     * clears it.
     */
    private Integer getAppointmentBlockEarlyVisitInMinutes() throws QException {
        if (appointmentBlockEarlyVisitInMinutes == null) {
            appointmentBlockEarlyVisitInMinutes = Integer.MIN_VALUE;
            String minutesBeforeStartTime = systemParameterCache.getSystemParameterValue(
                    "appointment.sync.cfm.block.early.visit");
            if (minutesBeforeStartTime != null && !minutesBeforeStartTime.equals("")) {
                try {
                    appointmentBlockEarlyVisitInMinutes = Integer.parseInt(minutesBeforeStartTime);
                } catch (NumberFormatException nfe) {
                    log.warn("Unable to parse integer value system parameter {}, value is not a valid integer: {}",
                            "appointment.sync.cfm.block.early.visit", minutesBeforeStartTime);
                }
            }
        }
        return appointmentBlockEarlyVisitInMinutes;
    }

    /**
     * Resolves the template for this branch and orig id, and lets CommonUtil derive the queue id
     * from the template before reading its info from the cache.
     */
    @Override
    public QPQueue getQueue(Integer branchId, Integer queueTemplateOrigId) throws QException {
        QueueTemplateJpa queueTemplate = queueTemplateDao.getByBranchAndOrigId(branchId, queueTemplateOrigId);
        Long queueId = CommonUtil.calculateQueueId(branchId, null, null, queueTemplate);
        return queueCacheManager.getInfoForQueue(branchId, queueId);
    }

    /**
     * Moves a visit that may or may not be queued already into the given queue, either at once or
     * after a delay. The destination must exist, and appointment-queue destinations are refused
     * unless visitCanBeTransferredToAppointmentQueue allows it. The returned Queues pair holds the
     * old element, possibly null, and the new destination element.
     */
    @Override
    public Queues transferVisitToQueue(EventTime eventTime, VisitJpa visit, Integer toBranchId, Long queueId,
            Long usersVisitId, TransferSortPolicy sortPolicy, Integer delay, String timeZone, boolean recycle)
            throws QException {
        QueueJpa destinationQueue = (QueueJpa) queueDao.findById(queueId);
        QueueManagerUtil.throwExceptionWhenQueueDoesNotExist(destinationQueue, queueId);
        if (!visitCanBeTransferredToAppointmentQueue(visit, recycle)) {
            QueueManagerUtil.throwExceptionIfAppointmentQueue(destinationQueue);
        }
        QueueElementJpa oldQueueElement = queueElementManagerBean.findByVisitId(visit.getId());
        QueueManagerUtil.checkThatVisitCanBeTransferred(oldQueueElement, usersVisitId, visit);
        // On the delayed path this element is returned but never inserted. The element actually
        // queued is the one scheduleTransferVisitToQueue puts in the delay queue.
        QueueElementJpa destinationQueueElement = new QueueElementJpa(destinationQueue, visit);

        if (delay != null && delay.intValue() > 0) {
            visit.setParameter("queueIdAfterDelay", queueId);
            visit.setParameter("queueNameAfterDelay", destinationQueue.getQueueTemplate().getName());
            visit.setParameter("queueLogicIdAfterDelay",
                    destinationQueue.getQueueTemplate().getOrigId());
            visit.setParameter("sortPolicyAfterDelay", sortPolicy.name());
            scheduleTransferVisitToQueue(eventTime, visit, toBranchId, sortPolicy, delay, timeZone, recycle);
        } else {
            destinationQueueElement.setInsertType(sortPolicy);
            // A visit that is in no queue takes its create time from its VISIT_CREATE event. Its
            // enter time is the stored enterQueueTime parameter when recycling, and the event time
            // otherwise.
            if (oldQueueElement == null) {
                destinationQueueElement.setVisitCreateTime(getVisitCreateTime(visit));
                if (recycle) {
                    destinationQueueElement
                            .setEnterQueueTime((String) visit.getParameter("enterQueueTime"));
                } else {
                    destinationQueueElement.setEnterQueueTime(eventTime.getEventTime());
                }
            } else {
                // A visit that is already queued keeps its original create time. It also keeps its
                // enter time unless this is a recycle, which uses the enterQueueTime parameter.
                destinationQueueElement.setVisitCreateTime(oldQueueElement.getVisitCreateTime());
                if (recycle) {
                    destinationQueueElement
                            .setEnterQueueTime((String) visit.getParameter("enterQueueTime"));
                } else {
                    destinationQueueElement.setEnterQueueTime(oldQueueElement.getEnterQueueTime());
                }

                // The old element is removed before the new one is inserted, so the visit is never
                // in two cache queues at once.
                removeVisitFromOldQueue(oldQueueElement);
            }
            insertVisitInQueue(sortPolicy, destinationQueueElement, visit);
        }
        return new Queues(oldQueueElement, destinationQueueElement);
    }

    /**
     * Operator precedence makes this recycle || (not yet called && has an appointment id). A
     * recycled visit may always enter an appointment queue, while a visit already called once by
     * VISIT_NEXT may not.
     */
    private boolean visitCanBeTransferredToAppointmentQueue(VisitJpa visit, boolean recycle) {
        return recycle || !visitHasBeenCalled(visit) && visit.getAppointmentId() != null;
    }

    /**
     * Returns true if any event of the visit is VISIT_NEXT.
     */
    private boolean visitHasBeenCalled(VisitJpa visit) {
        for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
            if (visitEvent.getEventName().equals(VisitEventType.VISIT_NEXT.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the visit out of its current queue into the branch delay queue with the caller's sort
     * policy, keeping its existing create and enter times when it was queued. It then schedules a
     * VisitDelayTask that carries the recycle flag for the final move.
     */
    private QueueElementJpa scheduleTransferVisitToQueue(EventTime eventTime, VisitJpa visit, Integer toBranchId,
            TransferSortPolicy sortPolicy, Integer delay, String timeZone, boolean recycle) throws QException {
        QueueJpa delayQueue = createDelayQueueIfNeeded(visit);

        QueueElementJpa newQueueElement = new QueueElementJpa(delayQueue, visit);

        newQueueElement.setInsertType(sortPolicy);
        QueueElementJpa oldQueueElement = queueElementManagerBean.findByVisitId(visit.getId());
        // A visit in no queue gets its create time from its VISIT_CREATE event and the current
        // event time as enter time.
        if (oldQueueElement == null) {
            newQueueElement.setVisitCreateTime(getVisitCreateTime(visit));
            newQueueElement.setEnterQueueTime(eventTime.getEventTime());
        } else {
            newQueueElement.setVisitCreateTime(oldQueueElement.getVisitCreateTime());
            newQueueElement.setEnterQueueTime(oldQueueElement.getEnterQueueTime());
            removeVisitFromOldQueue(oldQueueElement);
        }

        insertVisitInQueue(sortPolicy, newQueueElement, visit);

        // Seconds to milliseconds, as in scheduleAddVisitToQueue.
        Date executeTime = new Date(System.currentTimeMillis() + delay * 1000);
        ApplicationContext ctx = AppContext.getApplicationContext();
        VisitDelayTask task = ctx.getBean(VisitDelayTask.class);
        task.setVisit(visit);
        task.setTimeZone(timeZone);
        task.setToBranchId(toBranchId);
        task.setRecycle(recycle);
        threadPoolTaskScheduler.schedule(task, executeTime);
        return newQueueElement;
    }

    /**
     * Returns the time of the first VISIT_CREATE event, or null if the visit has none.
     */
    private String getVisitCreateTime(VisitJpa visit) {
        for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
            if (visitEvent.getEventName().equals(VisitEventType.VISIT_CREATE.name())) {
                return visitEvent.getEventTime();
            }
        }
        return null;
    }

    /**
     * FIRST puts the element ahead of ordinary elements but behind earlier FIRST inserts, so
     * repeated FIRST transfers keep their own arrival order. A null sortPolicy throws
     * NullPointerException at the switch.
     */
    protected void insertVisitInQueue(TransferSortPolicy sortPolicy, QueueElementJpa queueElement, VisitJpa visit)
            throws QException {
        switch (sortPolicy) {
            case FIRST:
                queueCacheManager.addFirstInQueueAfterElementsWithFirstInsertType(queueElement, visit);
                break;
            case LAST:
                queueCacheManager.addLastInQueue(queueElement, visit);
                break;
            case SORTED:
                queueCacheManager.insertSortedInQueue(queueElement, visit);
                break;
            default:
                break;
        }
    }

    /**
     * A null element is ignored, so callers can pass the result of a lookup without checking it.
     */
    protected void removeVisitFromOldQueue(QueueElementJpa queueElement) throws QException {
        if (queueElement != null) {
            queueCacheManager.deleteQueueElement(queueElement);
        }
    }

    /**
     * With byReset true, a visit that is not in any queue is not an error and null is returned.
     * Otherwise the missing element raises E8033 with the ticket id.
     */
    @Override
    public QueueElementJpa removeVisit(VisitJpa visit, boolean byReset) throws QException {
        QueueElementJpa queueElement = queueElementManagerBean.findByVisitId(visit.getId());
        if (queueElement == null && !byReset) {
            throw new QException(QExceptionCode.E8033, new String[] { visit.getTicketId() });
        }
        if (queueElement != null) {
            queueCacheManager.deleteQueueElement(queueElement);
        }
        return queueElement;
    }

    /**
     * Builds one connector DTO per cached queue of the branch. Counts come from the cache, and the
     * served, waiting-time and service-point figures come from MI commands sent through the
     * command handler registry. Any figure whose command fails is reported as -1.
     */
    @Override
    public List<com.raltarel.qp.api.connectors.dto.Queue> getQueueData(Integer branchId) throws QException {
        List<QueueInfo> queues = getQueues(branchId);
        String timeZoneForBranch = branchManager.getTimeZoneForBranch(branchId);
        String branchName = branchManager.getBranchName(branchId);

        List<com.raltarel.qp.api.connectors.dto.Queue> list = new ArrayList<com.raltarel.qp.api.connectors.dto.Queue>();
        for (QueueInfo qi : queues) {
            // The QueueInfo id is passed as the template orig id, together with the queue type, to
            // derive the queue id that the MI commands are keyed by.
            Long queueId = getQueueId(branchId, qi.getId(), qi.getQueueType());

            com.raltarel.qp.api.connectors.dto.Queue dto = new com.raltarel.qp.api.connectors.dto.Queue();
            dto.setId(qi.getId());
            dto.setBranchId(branchId);
            dto.setBranchName(branchName);
            dto.setCustomersWaiting(qi.getCustomersWaiting());
            dto.setCustomersServed(getCustomersServed(branchId, queueId));
            dto.setEstimatedWaitingTime(getEstimatedWaitingTime(branchId, queueId));
            dto.setName(qi.getName());
            dto.setQueueType(qi.getQueueType());
            dto.setOpenServicePoints(getOpenServicePoints(branchId, queueId));
            dto.setWaitingTime(
                    QueueManagerUtil.getWaitingTime(qi.getEnterTimeOfOldestVisit(), timeZoneForBranch));
            dto.setAppointmentWaitingTime(getMaximumAppointmentWaitingTime(branchId, queueId));
            dto.setNumberOfServedServices(getNumberOfServicesServed(branchId, queueId));
            dto.setServiceLevel(qi.getServiceLevel());

            list.add(dto);
        }
        return list;
    }

    /**
     * Package-visible and static so the id derivation can be used without a bean instance.
     */
    static Long getQueueId(Integer branchId, Integer queueTemplateOrigId, String queueType) {
        return CommonUtil.calculateQueueId(branchId, queueTemplateOrigId, queueType);
    }

    /**
     * A QException from the handler becomes -1, so one failing statistic does not stop the whole
     * queue list.
     */
    private Integer getMaximumAppointmentWaitingTime(Integer branchId, Long queueId) {
        QPCommand cmd = new QPCommand("MI_GET_APPOINTMENT_WAITING_TIME", CommandType.MI);
        cmd.setParameter("branchId", branchId);
        cmd.setParameter("queueId", queueId);
        try {
            Result result = connectionManager.getCommandHandlerRegistryBean().notifyHandler(cmd);
            return (Integer) result.getResult();
        } catch (QException e) {
            return -1;
        }

    }

    private Integer getOpenServicePoints(Integer branchId, Long queueId) {
        QPCommand cmd = new QPCommand("MI_GET_OPEN_SERVICE_POINTS", CommandType.MI);
        cmd.setParameter("branchId", branchId);
        cmd.setParameter("queueId", queueId);
        try {
            Result result = connectionManager.getCommandHandlerRegistryBean().notifyHandler(cmd);
            return (Integer) result.getResult();
        } catch (QException e) {
            return -1;
        }
    }

    private Integer getCustomersServed(Integer branchId, Long queueId) throws QException {
        return getIntegerValue(branchId, queueId, "MI_GET_CUSTOMERS_SERVED");
    }

    private Integer getNumberOfServicesServed(Integer branchId, Long queueId) throws QException {
        return getIntegerValue(branchId, queueId, "MI_GET_NUMBER_OF_SERVICES_SERVED");
    }

    /**
     * Shared form of the MI query used for the served counts. It returns the handler's result cast
     * to Integer, or -1 on QException.
     */
    private Integer getIntegerValue(Integer branchId, Long queueId, String command) {
        QPCommand cmd = new QPCommand(command, CommandType.MI);
        cmd.setParameter("branchId", branchId);
        cmd.setParameter("queueId", queueId);
        try {
            Result result = connectionManager.getCommandHandlerRegistryBean().notifyHandler(cmd);
            return (Integer) result.getResult();
        } catch (QException e) {
            return -1;
        }
    }

    private Integer getEstimatedWaitingTime(Integer branchId, Long queueId) {
        QPCommand cmd = new QPCommand("MI_GET_ESTIMATED_WAITING_TIME", CommandType.MI);
        cmd.setParameter("branchId", branchId);
        cmd.setParameter("queueId", queueId);
        try {
            Result result = connectionManager.getCommandHandlerRegistryBean().notifyHandler(cmd);
            return (Integer) result.getResult();
        } catch (QException e) {
            return -1;
        }
    }

    /**
     * Removes the queued element for an appointment, but only if its queue belongs to the given
     * branch. The branch is decoded from the queue id. E8065 means no element exists, and E8066
     * means the element is in another branch's queue.
     */
    @Override
    public QueueElementJpa callVisitByAppointmentId(Integer branchId, Integer appointmentId) throws QException {
        QueueElementJpa queueElement = queueElementManagerBean.findByAppointmentId(appointmentId);
        if (queueElement == null) {
            throw new QException(QExceptionCode.E8065, new String[] { appointmentId.toString() });
        }
        Integer queueBranchId = CommonUtil.getBranchId(queueElement.getQueue().getId());
        if (!branchId.equals(queueBranchId)) {
            String[] params = new String[] { queueElement.getQueue().getId().toString(), appointmentId.toString(),
                    branchId.toString() };
            throw new QException(QExceptionCode.E8066, params);
        }
        queueCacheManager.deleteQueueElement(queueElement);
        return queueElement;
    }

    /**
     * Same check-then-delete as callVisitByAppointmentId, keyed by visit id. E8011 means not
     * queued, and E8012 means the element is in another branch.
     */
    @Override
    public QueueElementJpa callVisitByVisitId(Integer branchId, Long visitId) throws QException {
        QueueElementJpa queueElement = queueElementManagerBean.findByVisitId(visitId);
        if (queueElement == null) {
            throw new QException(QExceptionCode.E8011, new String[] { visitId.toString() });
        }
        Integer queueBranchId = CommonUtil.getBranchId(queueElement.getQueue().getId());
        if (!branchId.equals(queueBranchId)) {
            String[] params = new String[] { queueElement.getQueue().getId().toString(), visitId.toString(),
                    branchId.toString() };
            throw new QException(QExceptionCode.E8012, params);
        }
        queueCacheManager.deleteQueueElement(queueElement);
        return queueElement;
    }

    /**
     * Looks the element up by branch and ticket id, then still checks the queue's branch before
     * deleting it, using the same E8011 and E8012 codes as the visit-id variant.
     */
    @Override
    public QueueElementJpa callVisitByTicketId(Integer branchId, String ticketId) throws QException {
        QueueElementJpa queueElement = queueElementManagerBean.findByBranchAndTicketId(branchId, ticketId);
        if (queueElement == null) {
            throw new QException(QExceptionCode.E8011, new String[] { ticketId });
        }
        Integer queueBranchId = CommonUtil.getBranchId(queueElement.getQueue().getId());
        if (!branchId.equals(queueBranchId)) {
            String[] params = new String[] { queueElement.getQueue().getId().toString(), ticketId, branchId.toString() };
            throw new QException(QExceptionCode.E8012, params);
        }
        queueCacheManager.deleteQueueElement(queueElement);
        return queueElement;
    }

    /**
     * Renumbers the branch's queues, then clears the branch's queue cache and the work profile
     * call history. It also drops the cached early-call setting so the parameter is read again.
     * Every step swallows and logs its own failures, so one bad queue does not stop the rest of
     * the reset.
     */
    @Override
    public void resetQueues(Integer branchId) {
        appointmentBlockEarlyVisitInMinutes = null;
        List<QueueJpa> queues = getQueuesByBranchIgnoringAnyExceptions(branchId);
        if (queues != null) {
            for (QueueJpa queue : queues) {
                resetQueueIgnoringExceptions(queue);
            }
        }
        clearQueuesByBranchIgnoringExceptions(branchId);
        workProfileManager.resetCalledVisitHistory(branchId);
    }

    private void clearQueuesByBranchIgnoringExceptions(Integer branchId) {
        try {
            queueCacheManager.clearQueuesByBranch(branchId);
        } catch (Exception e) {
            log.error("Could not clear queues by branch id for branch " + branchId, QException.getQPStackTrace(e));
        }
    }

    /**
     * Only normal and appointment queues are set back to their template's first number and
     * persisted. Delay queues have no numbering and are left as they are.
     */
    private void resetQueueIgnoringExceptions(QueueJpa queue) {
        try {
            QueueTemplate queueTemplate = queue.getQueueTemplate();
            if (queueTemplate.getQueueType() == QueueType.APPOINTMENT_QUEUE
                    || queueTemplate.getQueueType() == QueueType.QUEUE) {
                queue.setCurrentNumber(queueTemplate.getFirstNumber());
                queueDao.update(queue);
            }
        } catch (Exception e) {
            if (queue != null) {
                log.error("Could not reset queue with id: " + queue.getId() + " for branch with id: "
                        + queue.getBranchId(), QException.getQPStackTrace(e));
            } else {
                log.error("Could not reset queue", QException.getQPStackTrace(e));
            }
        }
    }

    /**
     * An exception here yields an empty list, so resetQueues still clears the cache and history.
     */
    private List<QueueJpa> getQueuesByBranchIgnoringAnyExceptions(Integer branchId) {
        try {
            return queueDao.getByBranch(branchId);
        } catch (Exception e) {
            log.error("Could not get queues for branch with id " + branchId, QException.getQPStackTrace(e));
            return new ArrayList<QueueJpa>();
        }
    }

    /**
     * The overload with the error passes it to the cache manager's exception-specific eviction.
     * The one without it does a plain eviction.
     */
    @Override
    public void evictRuntimeCaches(Integer branchId, Throwable error) {
        queueCacheManager.evictQueueCacheOnException(branchId, error);
    }

    @Override
    public void evictRuntimeCaches(Integer branchId) {
        queueCacheManager.evictQueueCache(branchId);
    }

    /**
     * Throws E8033 with the ticket id when the visit has no queue element, and returns normally
     * otherwise.
     */
    @Override
    public void verifyThatVisitExistInAQueue(VisitJpa visit) throws QException {
        QueueElementJpa queueElement = queueElementManagerBean.findByVisitId(visit.getId());
        if (queueElement == null) {
            throw new QException(QExceptionCode.E8033, new String[] { visit.getTicketId() });
        }
    }

    @Override
    public QueueJpa findById(Long queueId) throws QException {
        return (QueueJpa) queueDao.findById(queueId);
    }

    @Override
    public List<QueueInfo> getQueuesForWorkProfile(Integer branchId, Integer workProfileOrigId) throws QException {
        Integer workProfileId = getWorkProfileId(branchId, workProfileOrigId);
        return queueCacheManager.getQueueInfoForWorkProfile(branchId, workProfileId);
    }

    /**
     * Maps a work profile orig id to its database id for this branch, raising E8007 with the orig
     * id when none exists.
     */
    private Integer getWorkProfileId(Integer branchId, Integer workProfileOrigId) throws QException {
        WorkProfileJpa workProfileJpa = workProfileManager.getWorkProfile(branchId, workProfileOrigId);
        if (workProfileJpa == null) {
            throw new QException(QExceptionCode.E8007, new String[] { Integer.toString(workProfileOrigId.intValue()) });
        }
        return workProfileJpa.getId();
    }

    /**
     * Returns an empty list when the delay template lookup throws QException. If the lookup
     * returns null without throwing, visits stays null and null is returned. Otherwise it returns
     * the visits in the branch delay queue, read from the database in the branch's time zone.
     */
    @Override
    public List<VisitJpa> getVisitsInDelayQueue(Integer branchId) throws QException {
        QueueTemplateJpa queueTemplate = null;
        List<VisitJpa> visits = null;
        try {
            queueTemplate = queueTemplateDao.getByBranchAndOrigId(branchId, DELAY_QUEUE_ORIG_ID);
        } catch (QException e) {
            visits = new ArrayList<>();
        }
        if (queueTemplate != null) {
            Long queueId = CommonUtil.calculateQueueId(branchId, null, null, queueTemplate);
            String timeZone = branchManager.getTimeZoneForBranch(branchId);
            visits = queueDao.findVisitsByQueue(branchId, queueId, timeZone);
        }
        return visits;
    }
}
