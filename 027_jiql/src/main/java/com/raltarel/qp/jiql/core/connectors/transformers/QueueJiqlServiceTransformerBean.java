/*
 * Turns the branch's queue records from the queue manager into connector DTOs, with waiting times
 * measured in the branch's time zone. Every public method first runs throwIfBlocked, so a blocked
 * branch fails with E8116 before any queue is read. Queue lookups go to QueueManager and time
 * zones come from BranchManager. Single queues are mapped by createTinyQueue. The per-service view
 * pairs each service with the live queue of its service group through createServiceWaitingInfo.
 * The three collaborators arrive by setter injection and must all be set before any public call.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.InternalServiceWaitInfo;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.connectors.transformers.QueueServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BlockedBranches;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.queue.QPQueue;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManagerUtil;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueInfo;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class QueueJiqlServiceTransformerBean implements QueueServiceTransformer {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private QueueManager queueManager;
    private BranchManager branchManager;

    /**
     * Created here rather than injected, and used only by createTinyQueue to read the current
     * time, parse the oldest visit's enter time and measure the gap between them.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * Read by throwIfBlocked on every public call, so block state is checked per request and never
     * cached in this bean.
     */
    private BlockedBranches blockedBranches;

    @Autowired
    public void setQueueManager(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    @Autowired
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    @Autowired
    public void setBlockedBranches(BlockedBranches blockedBranches) {
        this.blockedBranches = blockedBranches;
    }

    /**
     * Returns one TinyQueue per queue in the order QueueManager gives them, or an empty list when
     * the manager returns null.
     */
    @Override
    public List<TinyQueue> getQueues(Integer branchId) throws QException {
        throwIfBlocked(branchId);
        if (log.isTraceEnabled()) {
            log.trace("Get Queues, branch id {}", branchId);
        }
        List<QueueInfo> queueInfoList = queueManager.getQueues(branchId);
        String timeZone = branchManager.getTimeZoneForBranch(branchId);
        return createTinyQueues(queueInfoList, timeZone);
    }

    @Override
    public TinyQueue getQueueData(Integer branchId, Integer queueTemplateOrigId) throws QException {
        throwIfBlocked(branchId);
        if (log.isDebugEnabled()) {
            log.debug("Get Queue, branch id {}, queue {}", branchId, queueTemplateOrigId);
        }
        QueueInfo queueInfo = queueManager.getQueue(branchId, queueTemplateOrigId);

        // A missing record and a record without an id both count as "queue not found", and the
        // error carries the requested template orig id.
        if (queueInfo == null || queueInfo.getId() == null) {
            throw new QException(QExceptionCode.E8050, new String[] { queueTemplateOrigId.toString()});
        }

        String timeZone = branchManager.getTimeZoneForBranch(branchId);
        return createTinyQueue(queueInfo, timeZone);
    }

    /**
     * Copies the identity, type, count and service level fields, and sets waitingTime to the age
     * of the oldest visit in whole units of the duration divided by 1000.
     */
    private TinyQueue createTinyQueue(QueueInfo queueInfo, String timeZone) throws QException {
        TinyQueue tinyQueue = new TinyQueue();
        tinyQueue.setId(queueInfo.getId());
        tinyQueue.setName(queueInfo.getName());
        tinyQueue.setQueueType(queueInfo.getQueueType());
        tinyQueue.setCustomersWaiting(queueInfo.getCustomersWaiting());
        // With no oldest visit the queue is empty, so waiting time is 0 and no clock or parse call
        // is made.
        if(queueInfo.getEnterTimeOfOldestVisit()!=null){
            // "now" is taken in the branch time zone so that it is measured on the same basis as
            // the parsed enter time.
            DateTime now = timeUtilV2.getCurrentTimeAsDateTime(timeZone);
            DateTime queueElementCreateTime = timeUtilV2.parseToDateTime(queueInfo.getEnterTimeOfOldestVisit());
            // Long division truncates, so a duration of 90500 gives 90 and 999 gives 0; intValue
            // then narrows the result to an int.
            Long waitingTime = timeUtilV2.calculateDuration(queueElementCreateTime, now) / 1000;
            tinyQueue.setWaitingTime(waitingTime.intValue());
        }
        else
            tinyQueue.setWaitingTime(0);
        tinyQueue.setServiceLevel(queueInfo.getServiceLevel());
        return tinyQueue;
    }

    /**
     * Tolerates a null list by returning an empty one, and keeps the input order.
     */
    private List<TinyQueue> createTinyQueues(List<QueueInfo> queueInfoList, String timeZone) throws QException {
        List<TinyQueue> tinyQueueList = new ArrayList<TinyQueue>();
        if (queueInfoList != null) {
            for (QueueInfo queueInfo : queueInfoList) {
                tinyQueueList.add(createTinyQueue(queueInfo, timeZone));
            }
        }
        return tinyQueueList;
    }

    /**
     * The time zone is fetched first because segmentation needs it to choose the queue, and the
     * same zone is then used for the waiting time.
     */
    @Override
    public TinyQueue getQueueForService(Integer branchId, Integer serviceOrigId, Map<String, String> parameters) throws QException {
        throwIfBlocked(branchId);
        String timeZone = branchManager.getTimeZoneForBranch(branchId);

        QueueInfo queueInfo = queueManager.getQueueIdAccordingToSegmentation(branchId, serviceOrigId, timeZone, parameters);
        return createTinyQueue(queueInfo, timeZone);
    }

    @Override
    public List<TinyQueue> getQueuesForWorkProfile(Integer branchId, Integer workProfileOrigId) throws QException {
        throwIfBlocked(branchId);
        if (log.isDebugEnabled()) {
            log.debug("Get QueueForWorkProfile, branch id {}.", branchId);
        }

        List<QueueInfo> queuesInfo = queueManager.getQueuesForWorkProfile(branchId, workProfileOrigId);
        // Pre-sized to the manager's result, since every queue yields exactly one TinyQueue.
        List<TinyQueue> returnList = new ArrayList<TinyQueue>(queuesInfo.size());
        String timeZone = branchManager.getTimeZoneForBranch(branchId);
        for (QueueInfo queueInfo : queuesInfo) {
            returnList.add(createTinyQueue(queueInfo, timeZone));
        }
        return returnList;
    }

    /**
     * Logs a warning before throwing so that rejected calls for blocked branches show up in the
     * logs. The exception carries the branch id.
     */
    private void throwIfBlocked(Integer branchId) throws QException {
        if (blockedBranches.isBranchBlocked(branchId)) {
            log.warn("Branch id {} is blocked.", branchId);
            throw new QException(QExceptionCode.E8116, new String[] { branchId.toString()});
        }
    }

    /**
     * The branch is loaded before the block check, so an unknown branch fails with E8001 even if
     * it also appears in the blocked list.
     */
    @Override
    public List<InternalServiceWaitInfo> getServiceAndQueueInformationForBranch(Integer branchId) throws QException {
        BranchJpa branch = branchManager.getBranch(branchId);
        if (branch == null) {
            throw new QException(QExceptionCode.E8001, new String[]{branchId.toString()});
        }

        throwIfBlocked(branchId);

        return populateQueueServiceDataList(branch);
    }

    /**
     * Returns the manager's Queue DTOs unchanged. The only work done here is the block check.
     */
    @Override
    public List<Queue> getQueueData(Integer branchId) throws QException {
        throwIfBlocked(branchId);
        return queueManager.getQueueData(branchId);
    }

    /**
     * Walks the branch's service groups in order and looks up the live queue for each group's
     * queue template. It adds one entry per service in that group, so every service in a group
     * reports the same queue count and waiting time.
     */
    private List<InternalServiceWaitInfo> populateQueueServiceDataList(BranchJpa branch) throws QException {
        List<InternalServiceWaitInfo> internalServiceWaitInfos = new ArrayList<InternalServiceWaitInfo>();
        List<ServiceGroupJpa> serviceGroupList = branch.getServiceGroups();

        for (ServiceGroupJpa serviceGroup : serviceGroupList) {
            QueueTemplateJpa queueTemplate = serviceGroup.getQueueTemplate();
            QPQueue queueInfo = queueManager.getQueue(branch.getId(), queueTemplate.getOrigId());
            List<ServiceJpa> serviceList = serviceGroup.getServices();
            internalServiceWaitInfos.addAll(createServiceWaitingInfoList(serviceList, queueInfo, branch.getTimeZone()));
        }
        return internalServiceWaitInfos;
    }

    private Collection<InternalServiceWaitInfo> createServiceWaitingInfoList(List<ServiceJpa> serviceList, QPQueue queueInfo, TimeZone timeZone) {
        List<InternalServiceWaitInfo> internalServiceWaitInfos = new ArrayList<InternalServiceWaitInfo>();

        for (ServiceJpa service : serviceList) {
            internalServiceWaitInfos.add(createServiceWaitingInfo(service, queueInfo, timeZone));
        }
        return internalServiceWaitInfos;
    }

    private InternalServiceWaitInfo createServiceWaitingInfo(ServiceJpa service, QPQueue queueInfo, TimeZone timeZone) {
        InternalServiceWaitInfo internalServiceWaitInfo = new InternalServiceWaitInfo();
        internalServiceWaitInfo.setServiceId(service.getOrigId());
        internalServiceWaitInfo.setServiceName(service.getExternalName());
        internalServiceWaitInfo.setDescription(service.getExternalDescription());
        internalServiceWaitInfo.setCustomersWaitingInDefaultQueue(queueInfo.getCustomersWaiting());
        // Waiting time comes from QueueManagerUtil using the branch's TimeZone id, not from the
        // TimeUtilV2 path that createTinyQueue uses.
        internalServiceWaitInfo.setWaitingTimeInDefaultQueue(QueueManagerUtil.getWaitingTime(queueInfo.getEnterTimeOfOldestVisit(), timeZone.getID()));
        internalServiceWaitInfo.setMobileEnabled(service.getMobileEnabled());
        return internalServiceWaitInfo;
    }
}
