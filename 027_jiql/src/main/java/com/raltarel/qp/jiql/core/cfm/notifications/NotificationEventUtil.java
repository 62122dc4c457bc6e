/*
 * Builds the CFM notification telling listeners that a queue has just gone from empty to holding
 * one visit. createQueuePopulatedCfmResult first checks that the element was added without delay
 * and has no neighbours. getQueuePopulatedCfmResult then maps the queue's type to a public event
 * name, and createQueuePopulatedEvent fills an event whose time and sort order come from the
 * supplied EventTime. Both public methods can return null, so callers get null when the queue was
 * already populated or its type has no populated event.
 */
package com.raltarel.qp.jiql.core.cfm.notifications;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.event.ServicePointEventType;
import com.raltarel.qp.api.event.StaffEventType;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

public class NotificationEventUtil {

    /**
     * Stores the branch, queue id, template name and type, visit id, ticket and store-next flag as
     * event parameters; origEventType is always the simple name of QPEvent, "QPEvent".
     */
    private QPEvent createQueuePopulatedEvent(EventTime eventTime, String eventName, Integer branchId, VisitJpa visitJpa, QueueJpa queue, boolean isVisitCalledByStoreNext)
            throws QException {
        QPEvent queuePopulatedEvent = createNotificationEvent(eventTime, eventName);
        queuePopulatedEvent.setParameter("branchId", branchId);
        queuePopulatedEvent.setParameter("queueId", queue.getId());
        queuePopulatedEvent.setParameter("queueName", queue.getQueueTemplate().getName());
        queuePopulatedEvent.setParameter("queueType", queue.getQueueTemplate().getQueueType().toString());
        queuePopulatedEvent.setParameter("visitId", visitJpa.getId());
        queuePopulatedEvent.setParameter("ticket", visitJpa.getTicketId());
        queuePopulatedEvent.setParameter("calledByStoreNext", isVisitCalledByStoreNext);
        queuePopulatedEvent.setParameter("origEventType", QPEvent.class.getSimpleName());
        return queuePopulatedEvent;
    }

    /**
     * Every notification built here is typed CFM and copies both time and sort order from
     * eventTime, so events created for the same moment keep their relative order.
     */
    private QPEvent createNotificationEvent(EventTime eventTime, String eventName) {
        QPEvent notificationEvent = new QPEvent(eventName, EventType.CFM);
        notificationEvent.setTime(eventTime.getEventTime());
        notificationEvent.setSortOrder(eventTime.getSortOrder());
        return notificationEvent;
    }

    /**
     * Returns null unless the queue counts as newly populated; for example, a delay of 30 or an
     * element with a predecessor both skip event creation.
     */
    public CfmResult createQueuePopulatedCfmResult(EventTime eventTime, Integer delay, Integer branchId, VisitJpa visit, QueueElementJpa queueElementJpa, CfmResult processStoreNextResult)
            throws QException {
        CfmResult queuePopulatedCfmResult = null;
        if (isPopulatedQueue(delay, queueElementJpa)) {
            queuePopulatedCfmResult = getQueuePopulatedCfmResult(eventTime, branchId, visit, queueElementJpa, processStoreNextResult);
        }
        return queuePopulatedCfmResult;
    }

    /**
     * Does not run the populated check itself, so a caller using it directly gets an event
     * whenever the queue type has a public name.
     */
    public CfmResult getQueuePopulatedCfmResult(EventTime eventTime, Integer branchId, VisitJpa visit, QueueElementJpa queueElementJpa, CfmResult processStoreNextResult) throws QException {
        String eventName = getQueuePopulatedPublicEventName(queueElementJpa);
        if (eventName != null) {
            boolean isVisitCalledByStoreNext = isVisitCalledByStoreNext(processStoreNextResult);
            return new CfmResult(createQueuePopulatedEvent(eventTime, eventName, branchId, visit, queueElementJpa.getQueue(), isVisitCalledByStoreNext));
        }
        return null;
    }

    /**
     * True when any event in the store-next result is named VISIT_NEXT; an empty event list yields
     * false.
     */
    private boolean isVisitCalledByStoreNext(CfmResult processStoreNextResult) {
        for (QPEvent event : processStoreNextResult.getEvents()) {
            if (VisitEventType.VISIT_NEXT.toString().equals(event.getEventName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queue types other than the four listed leave the name null, which makes
     * getQueuePopulatedCfmResult return null.
     */
    private String getQueuePopulatedPublicEventName(QueueElementJpa queueElementJpa) {
        String eventName = null;
        switch (queueElementJpa.getQueue().getQueueTemplate().getQueueType()) {
            case QUEUE:
                eventName = VisitEventType.QUEUE_POPULATED.toString();
                break;
            case SERVICE_POINT_POOL:
                eventName = ServicePointEventType.SP_POOL_POPULATED.toString();
                break;
            case USER_POOL:
                eventName = StaffEventType.USER_POOL_POPULATED.toString();
                break;
            case APPOINTMENT_QUEUE:
                eventName = VisitEventType.APPOINTMENT_QUEUE_POPULATED.toString();
                break;
        }

        return eventName;
    }

    /**
     * A zero or missing delay, together with no previous and no next element, means the visit is
     * the only element in its queue.
     */
    private boolean isPopulatedQueue(Integer delay, QueueElementJpa queueElementJpa) {
        return (delay == null || delay == 0) && queueElementJpa.getPrevious() == null && queueElementJpa.getNext() == null;
    }
}
