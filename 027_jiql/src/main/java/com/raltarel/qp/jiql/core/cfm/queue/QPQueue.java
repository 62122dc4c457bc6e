/*
 * Represents one queue as seen at runtime: the inherited queue info plus the runtime queue id and
 * the create time of the oldest visit. The waiting count is kept in the inherited
 * customers-waiting field, so the constructors, setSize, size and isEmpty all read or write that
 * one value. calculateWaitingTime compares the stored queue type string to decide which time
 * string to parse, then hands the parsed time and the caller's now to TimeUtilV2. Several
 * accessors, such as the template id and queue name ones, only rename inherited id and name
 * fields.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.QueueInfo;

import org.joda.time.DateTime;

/**
 * Queue information together with the runtime queue id and the times of the oldest visit.
 */
public class QPQueue extends QueueInfo implements Queue {

	private Long queueId;
	private String visitCreateTime;
	/**
	 * Each instance creates its own TimeUtilV2, used only to parse the stored time strings and
	 * compute waiting time.
	 */
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	
	/**
	 * visitCreateTime is kept separately because calculateWaitingTime measures appointment queues
	 * from it rather than from the oldest enter time.
	 */
	public QPQueue(Long queueId, int size, String oldestEnteredQueueTime, String visitCreateTime) {
		super();
		this.queueId = queueId;
		setCustomersWaiting(size);
		setEnterTimeOfOldestVisit(oldestEnteredQueueTime);
		this.visitCreateTime = visitCreateTime;
	}

	/**
	 * Constructor used when getting information about the oldest
	 * entry in a queue.
	 * 
	 * @param queueId the queue id for the queue element
	 */
	public QPQueue(Integer id, Long queueId, int size, Integer serviceLevel, String oldestEnterQueueTime) {
		super();
		setId(id);
		this.queueId = queueId;
		setCustomersWaiting(size);
		setServiceLevel(serviceLevel);
		setEnterTimeOfOldestVisit(oldestEnterQueueTime);
	}
	
	/**
	 * The type is stored as its toString form, the same form calculateWaitingTime compares
	 * against; size starts at 0, so isEmpty returns true until setSize is called.
	 */
	public QPQueue(Integer id, QueueType queueType) {
		super();
		setId(id);
		setQueueType(queueType.toString());
		setSize(0);
	}
	  
	public QPQueue() {
		super();
	}
	
	public void setQueueId(Long queueId) {
		this.queueId = queueId;
	}

	@Override
	public Long getQueueId() {
		return queueId;
	}

	@Override
	public int size() throws QException {
		return getCustomersWaiting();
	}
	
	public void setSize(int size) {
		setCustomersWaiting(size);
	}
	
	@Override
	public boolean isEmpty() {
		// Only an exact count of 0 counts as empty; a negative count would report non-empty.
		if (getCustomersWaiting() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	@Deprecated
	public DateTime getCreateTimeForFirstElement() throws QException {
		// Returns null instead of parsing when no enter time for the oldest visit has been set.
		if(this.getEnterTimeOfOldestVisit() != null)
			return timeUtilV2.parseToDateTime(this.getEnterTimeOfOldestVisit());
		else 
			return null;
	}
	
	@Override
	public long calculateWaitingTime(DateTime now) throws QException {
		DateTime timeStampFirstEntry = null;
		if (getQueueType().equals(QueueType.APPOINTMENT_QUEUE.toString())) {
			timeStampFirstEntry = timeUtilV2.parseToDateTime(this.visitCreateTime);
		} else {
			timeStampFirstEntry = timeUtilV2.parseToDateTime(getEnterTimeOfOldestVisit());
		}
		return timeUtilV2.calculateWaitingTime(timeStampFirstEntry,now);
	}
	
	/**
	 * The template's original id is the inherited id, so this setter pair and setId change the
	 * same value.
	 */
	public Integer getQueueTemplateOrigId() throws QException {
		return getId();
	}
	
	public void setQueueTemplateOrigId(Integer queueTemplateOrigId) {
		setId(queueTemplateOrigId);
	}
	
	public String getQueueName() throws QException {
		return getName();
	}
	
	protected void setQueueName(String queueName) {
		setName(queueName);
	}

	public void setEnterQueueTime(String enterQueueTime) {
		setEnterTimeOfOldestVisit(enterQueueTime);
	}

	public void setVisitCreateTime(String visitCreateTime) {
		this.visitCreateTime = visitCreateTime;
	}

	@Override
	public String getVisitCreateTime() {
		return this.visitCreateTime;
	}
}
