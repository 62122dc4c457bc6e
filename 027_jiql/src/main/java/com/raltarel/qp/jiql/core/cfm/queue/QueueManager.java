/*
 * Declares the queue operations a branch needs: placing visits in queues, with an
 * appointment-aware overload, calling the next visit for a work profile or a specific visit by
 * appointment, visit or ticket id, transferring and removing visits, choosing a queue from
 * segmentation data, reading queue summaries and delay-queue visits, and resetting or evicting a
 * branch's runtime caches. Every method except resetQueues and the two evictRuntimeCaches
 * overloads declares QException.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.Queues;
import com.raltarel.qp.jiql.core.domain.app.AppointmentJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueInfo;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.List;
import java.util.Map;

public interface QueueManager {

	public QueueElementJpa addVisitToQueue(EventTime eventTime, Integer branchId, VisitJpa visit, Integer delay,
			Integer currentServiceOrigId, String timezone, TransferSortPolicy sortPolicy) throws QException;

	/**
	 * Same as the overload above but also takes the visit's appointment; both take a delay, the
	 * current service's original id, a timezone and a sort policy.
	 */
	public QueueElementJpa addVisitToQueue(EventTime eventTime, Integer branchId, VisitJpa visit, Integer delay,
			Integer currentServiceOrigId, String timezone, AppointmentJpa appointment, TransferSortPolicy sortPolicy)
			throws QException;

	public List<QueueInfo> getQueues(Integer branchId) throws QException;

	public QueueElementJpa nextVisit(Integer branchId, Integer workProfileId, SessionJpa session) throws QException;

	public QPQueue getQueue(Integer branchId, Integer queueTemplateId) throws QException;

	/**
	 * The target is given by branch id and queue id; the sort policy, delay period and recycle
	 * flag are passed through together, and the result is a Queues object rather than a single
	 * element.
	 */
	public Queues transferVisitToQueue(EventTime eventTime, VisitJpa visit, Integer toBranchId,
			Long targetQueueId, Long usersVisitId, TransferSortPolicy sortPolicy, Integer delayPeriod, String timeZone,
			boolean recycle) throws QException;

	public QueueElementJpa removeVisit(VisitJpa visit, boolean byReset) throws QException;

	public QueueInfo getQueueIdAccordingToSegmentation(Integer branchId, Integer serviceOrigId, String timeZone,
			Map<String, String> segmentationData) throws QException;

	public List<Queue> getQueueData(Integer branchId) throws QException;

	public QueueElementJpa callVisitByAppointmentId(Integer branchId, Integer appointmentId) throws QException;

	public QueueElementJpa callVisitByVisitId(Integer branchId, Long visitId) throws QException;

	public QueueElementJpa callVisitByTicketId(Integer branchId, String ticketId) throws QException;

	public void resetQueues(Integer branchId);
	
	/**
	 * One overload also receives the Throwable that led to eviction; neither declares a checked
	 * exception.
	 */
	public void evictRuntimeCaches(Integer branchId, Throwable e);

	public void evictRuntimeCaches(Integer branchId);
	
	public void verifyThatVisitExistInAQueue(VisitJpa visit) throws QException;
	
	public QueueJpa findById(Long queueId) throws QException;

	public List<QueueInfo> getQueuesForWorkProfile(Integer branchId, Integer workProfileId) throws QException;
	
	public List<VisitJpa> getVisitsInDelayQueue(Integer branchId) throws QException;
}
