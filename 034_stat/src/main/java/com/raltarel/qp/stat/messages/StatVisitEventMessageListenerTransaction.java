/*
 * Stores all events of one statistics message in a single transaction: visit events first, then
 * service-point events, then staff events, each passed to its own manager bean. Repeated call and
 * transfer visit events within the same message are skipped.
 */
package com.raltarel.qp.stat.messages;

import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.stat.event.StatEventMessage;
import com.raltarel.qp.stat.event.servicepoint.StatServicePointEvent;
import com.raltarel.qp.stat.event.staff.StatStaffEvent;
import com.raltarel.qp.stat.event.visit.StatVisitEvent;
import com.raltarel.qp.stat.journey.servicepoint.StatServicePointEventManagerBean;
import com.raltarel.qp.stat.journey.staff.StatStaffEventManagerBean;
import com.raltarel.qp.stat.journey.visit.StatVisitEventManagerBean;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class StatVisitEventMessageListenerTransaction {
	@Autowired
	private StatVisitEventManagerBean visitEventManagerBean;

	@Autowired
	private StatServicePointEventManagerBean statServicePointEventManagerBean;
	@Autowired
	private StatStaffEventManagerBean statStaffEventManagerBean;

	/**
	 * rollbackFor Throwable rolls back every event of the message when any handler throws,
	 * including checked exceptions on which Spring would otherwise commit.
	 */
	@Transactional(rollbackFor = { Throwable.class })
	public void saveVisitEventMessage(StatEventMessage statEventMessage) throws Throwable {
		// The set is created per call, so duplicates are found only inside one message, never
		// across messages.
		Set<String> duplicateEventsIdentifiers = new HashSet<String>();
		for (StatVisitEvent visitEvent : statEventMessage.getVisitEvents()) {
			if (!isDuplicateEvent(visitEvent, duplicateEventsIdentifiers)) {
				visitEventManagerBean.handleVisitEvent(visitEvent);
			}
		}

		for (StatServicePointEvent servicePointEvent : statEventMessage.getServicePointEvents()) {
			statServicePointEventManagerBean.handleServicePointEvent(servicePointEvent);
		}

		for (StatStaffEvent staffEvent : statEventMessage.getStaffEvents()) {
			statStaffEventManagerBean.handleStaffEvent(staffEvent);
		}
	}

	/**
	 * Returns true only for a filtered type whose identifier was already seen; e.g. two VISIT_CALL
	 * events with transaction id 42 and the same event time: the first is recorded and handled,
	 * the second skipped.
	 */
	private boolean isDuplicateEvent(StatVisitEvent visitEvent, Set<String> duplicatesIdentifiers) {
		String eventName = visitEvent.getEventType().name();
		if (isEventTypeFilteredForDuplicates(eventName)) {
			String eventDuplicatesIdentifier = createDuplicatesIdentifier(visitEvent);
			if (duplicatesIdentifiers.contains(eventDuplicatesIdentifier)) {
				return true;
			} else {
				duplicatesIdentifiers.add(eventDuplicatesIdentifier);
			}
		}
		return false;
	}

	private String createDuplicatesIdentifier(StatVisitEvent visitEvent) {
		return visitEvent.getEventType().name() + "#" + visitEvent.getVisitTransactionId() + "#"
				+ visitEvent.getEventTime();
	}

	/**
	 * Only these three types are checked; every other visit event type is always handled.
	 */
	private boolean isEventTypeFilteredForDuplicates(String eventName) {
		return eventName.equals(VisitEventType.VISIT_CALL.name())
				|| eventName.equals(VisitEventType.VISIT_TRANSFER_TO_USER_POOL.name())
				|| eventName.equals(VisitEventType.VISIT_TRANSFER_TO_SERVICE_POINT_POOL.name());
	}

	public void setVisitEventManagerBean(StatVisitEventManagerBean visitEventManagerBean) {
		this.visitEventManagerBean = visitEventManagerBean;
	}
}
