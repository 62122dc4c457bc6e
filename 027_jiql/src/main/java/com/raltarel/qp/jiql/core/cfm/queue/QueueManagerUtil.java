/*
 * Static helpers for queue management: one computes a waiting time from a create-time string, and
 * the others check preconditions and throw a QException with a fixed code when a check fails. All
 * time work shares one static TimeUtilV2 instance.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.VisitStateUtil;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import org.joda.time.DateTime;

public class QueueManagerUtil {
	private static TimeUtilV2 timeUtilV2 = new TimeUtilV2();

	public static Integer getWaitingTime(String createTime, String reminderTimezone) {

		// A null create time gives 0 instead of a parse error.
		if (createTime != null) {
			DateTime now = timeUtilV2.getCurrentTimeAsDateTime(reminderTimezone);
			DateTime queueElementCreateTime = timeUtilV2.parseToDateTime(createTime);
			// "Now" is taken in the given timezone, and the duration is integer-divided by 1000,
			// dropping any remainder: a duration of 90500 becomes 90, and intValue then narrows
			// the result to an int.
			Long waitingTime = timeUtilV2.calculateDuration(queueElementCreateTime, now) / 1000;
			return waitingTime.intValue();
		}
		return 0;
	}

	public static void throwExceptionWhenQueueDoesNotExist(QueueJpa queue, Long queueId) throws QException {
		if (queue == null) {
			// The message argument is the queue id passed through CommonUtil.getUnitLogicId, not
			// the raw id.
			throw new QException(QExceptionCode.E8050, new String[] { Integer.toString(CommonUtil.getUnitLogicId(queueId)) });
		}
	}

	/**
	 * Requires a non-null queue with a queue template, since both are dereferenced; the template
	 * name is put into the message.
	 */
	public static void throwExceptionIfAppointmentQueue(QueueJpa queue) throws QException {
		if (queue.getQueueTemplate().getQueueType() == QueueType.APPOINTMENT_QUEUE) {
			throw new QException(QExceptionCode.E8067, new String[] { queue.getQueueTemplate().getName() });
		}
	}

	public static void checkThatVisitCanBeTransferred(QueueElementJpa queueElement, Long usersVisitId, VisitJpa visitToTransfer) throws QException {
		// Fails only when the queue element is null and the visit is not the user's own visit.
		// Example: visit 12 and user visit 7 give the arguments "12" and "(7)", and a null user
		// visit gives "12" and "".
		if (queueElement == null && !visitToTransfer.getId().equals(usersVisitId)) {
			String visitIdForUser = usersVisitId == null ? "" : "(" + usersVisitId + ")";
			throw new QException(QExceptionCode.E8082, new String[] { visitToTransfer.getId().toString(), visitIdForUser });
		}

		// Checked after the ownership rule, so a visit in the display queue is rejected even when
		// it has a queue element.
		if(VisitStateUtil.visitInDisplayQueue(visitToTransfer)) {
			throw new QException(QExceptionCode.E8040);
		}
	}
}
