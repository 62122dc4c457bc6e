package com.raltarel.qp.jiql.core.cfm.queue.delay;

import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.ProcessStoreNextManager;
import com.raltarel.qp.jiql.core.cfm.Queues;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.cfm.notifications.NotificationEventUtil;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.EventTime;
import com.raltarel.qp.jiql.core.util.EventTimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Class to encapsulate a transaction. A visit will be removed from the delay queue,
 * transferred to a new queue and the store next list will be processed. If any of this
 * fails, all changes should be rolled back.</p>
 *
 */
@Component
public class VisitDelayCommit {

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private QueueManager queueManager;

	@Autowired
	private ProcessStoreNextManager processStoreNextManager;

	@Autowired
	private VisitManager visitManager;

	private NotificationEventUtil notificationEventUtil = new NotificationEventUtil();

	private EventTimeUtil eventTimeUtil = new EventTimeUtil();
	
	
	/**
	 * Attempt to move a visit to a new queue and process the store next list to call a user,
	 * if any user available. If fails to transfer or call visit, the changes to visit, queues
	 * and calling of user should be rolled back.
	 *  
	 * @param visitDelayTask
	 * @return CfmResult
	 * @throws QException
	 */
	@Transactional(rollbackFor=QException.class)
	public CfmResult removeAndTryCallVisitFromDelayQueue(VisitDelayTaskBean visitDelayTask) throws QException {

		VisitJpa visit = visitDelayTask.getVisit();
		debugLogging(visit);

		// Removal comes first and shares one transaction with the transfer. rollbackFor is needed
		// because QException is checked, and Spring rolls back only unchecked exceptions by
		// default. A failed transfer therefore also restores the visit to the delay queue.
		removeVisitFromDelayQueueWithExceptionLogging(visit);
		CfmResult visitStatus = transferAndCallVisitWithErrorHandling(visitDelayTask);

		return visitStatus;
	}

	/**
	 * Handle exception logging, transfer visit and call user as part of a return command
	 * 
	 * @param visitDelayTask
	 * @return
	 * @throws QException
	 */
	private CfmResult transferAndCallVisitWithErrorHandling(VisitDelayTaskBean visitDelayTask) throws QException {
		try {
			// The visit must be in its new queue before the store next list is processed, or no
			// service point could call it.
			Queues newQueueElement = transferVisitToQueue(visitDelayTask);

			CfmResult visitStatus = callVisitIfHasServicePointInStoreNext(newQueueElement, visitDelayTask);

			return visitStatus;
		} catch (QException e) {
			// Rethrown after logging so the transaction rolls back.
			log.error("Error transferring visit: " + e.getMessage(), QException.getQPStackTrace(e));
			throw e;
		}
	}

	/**
	 * Removes the visit from the delay queue, logging any exception
	 * before rethrowing it.
	 * 
	 * @param visit
	 * @throws QException
	 */
	private void removeVisitFromDelayQueueWithExceptionLogging(VisitJpa visit) throws QException {

		try {
			removeVisitFromDelayQueue(visit);
		} catch (QException e) {
			logRemoveFromDelayQueueException(visit, e);
			throw e;
		}
	}

	/**
	 * Log error depending on type of exception
	 * 
	 * @param visit
	 * @param e
	 */
	private void logRemoveFromDelayQueueException(VisitJpa visit, QException e) {
		Long visitId = visit.getId();
		// E8011 is treated as the visit no longer existing and logged at info. Everything else is
		// logged at warn. Both cases are rethrown.
		if (nonExistingVisit(e)) {
			log.info("Tried to remove non-existing visit with id " + visitId + " from delay queue.");
		} else {
			log.warn("Unexpected error visit with id " + visitId + ".", QException.getQPStackTrace(e));
		}
	}

	private CfmResult callVisitIfHasServicePointInStoreNext(Queues newQueueElement, VisitDelayTaskBean visitDelayTask)
			throws QException {

		String timeZone = visitDelayTask.getTimeZone();
		Integer toBranchId = visitDelayTask.getToBranchId();
		VisitJpa visit = visitDelayTask.getVisit();

		EventTime eventTime = eventTimeUtil.getEventTime(timeZone);

		CfmResult processStoreNextCfmResult = processStoreNextManager.processStoreNextList(eventTime, toBranchId);
		CfmResult queuePopulatedCfmResult = notificationEventUtil.createQueuePopulatedCfmResult(eventTime, 0,
				toBranchId, visit, newQueueElement.getToQueueElement(), processStoreNextCfmResult);
		return new CfmResult(null, processStoreNextCfmResult, queuePopulatedCfmResult);
	}

	private Queues transferVisitToQueue(VisitDelayTaskBean visitDelayTask) throws QException {

		VisitJpa visit = visitDelayTask.getVisit();
		// Both parameters must be set on the visit. A missing or unknown sort policy name makes
		// valueOf throw an unchecked exception, which also rolls back.
		Long toQueueId = (Long) visit.getParameter("queueIdAfterDelay");

		TransferSortPolicy sortPolicy = TransferSortPolicy
				.valueOf((String) visit.getParameter("sortPolicyAfterDelay"));
		String timeZone = visitDelayTask.getTimeZone();
		Integer toBranchId = visitDelayTask.getToBranchId();
		boolean recycle = visitDelayTask.getRecycle();
		EventTime eventTime = eventTimeUtil.getEventTime(timeZone);

		return queueManager.transferVisitToQueue(eventTime, visit, toBranchId, toQueueId, null, sortPolicy, 0,
				timeZone, recycle);
	}

	private void removeVisitFromDelayQueue(VisitJpa visit) throws QException {
		// Reloads by id so the change applies to the current persisted visit rather than the copy
		// the task has held since scheduling.
		visit = visitManager.getVisit(visit.getId());
		visit.removeFromDelayQueue();
		visitManager.updateVisit(visit);
	}

	private void debugLogging(VisitJpa visit) {
		// Runs only with debug enabled. A lookup failure falls back to printing the queue id.
		if (log.isDebugEnabled()) {
			Long toQueueId = (Long) visit.getParameter("queueIdAfterDelay");

			TransferSortPolicy sortPolicy = TransferSortPolicy
					.valueOf((String) visit.getParameter("sortPolicyAfterDelay"));

			QueueJpa queue = null;
			try {
				queue = queueManager.findById(toQueueId);
			} catch (QException e) {
				log.debug("Could not find toQueueId " + toQueueId);
			}

			log.debug("Moving visit " + visit.getTicketId() + " in branch " + visit.getBranchId()
					+ " from delay queue to queue "
					+ (queue != null ? queue.getQueueTemplate().getName() : String.valueOf(toQueueId))
					+ " and inserting it " + sortPolicy.name());
		}
	}

	private boolean nonExistingVisit(QException e) {
		return e.getErrorCode() == QExceptionCode.E8011.getCode();
	}
}
