/*
 * Converts persisted event entities into QPEvent objects of type CFM, keeping the unit id and
 * event time and copying their parameters. getQPEvent picks a per-subtype builder by runtime type;
 * transformFromVisitEvents applies it to a list. Each builder first copies the entity's own
 * parameter map through addParametersFromEvent. It then writes fixed keys such as branchId,
 * origEventType and the transaction ids. Visit events also pull parameters, call time, ticket and
 * appointment data from the owning visit.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.jiql.core.domain.cfm.EventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import java.util.ArrayList;
import java.util.List;

class EventTransformationUtil {

	/**
	 * Output keeps the input order with one QPEvent per entry, so an empty list gives an empty
	 * list.
	 */
	List<QPEvent> transformFromVisitEvents(List<VisitEventJpa> visitEvents) {

		List<QPEvent> qpEvents = new ArrayList<>();
		for (VisitEventJpa event : visitEvents) {
			qpEvents.add(getQPEvent(event));
		}
		return qpEvents;
	}

	/**
	 * The instanceof checks run in a fixed order and the first match wins. Any other EventJpa
	 * subtype gives null, so callers must expect null entries.
	 */
	QPEvent getQPEvent(EventJpa event) {
		if (event instanceof VisitEventJpa) {
			return createQPEventForVisitEvent(event.getEventName(), (VisitEventJpa) event);
		} else if (event instanceof StaffEventJpa) {
			return createQPEventForStaffEvent(event.getEventName(), (StaffEventJpa) event);
		} else if (event instanceof ServicePointEventJpa) {
			return createQPEventForServicePoint(event.getEventName(), (ServicePointEventJpa) event);
		} else {
			return null;
		}
	}

	/**
	 * Write order matters: the visit's copied parameters go in first, then the event's own
	 * parameters, then callTime and the fixed keys, so each later step writes over an earlier one
	 * with the same key.
	 */
	private QPEvent createQPEventForVisitEvent(String eventName, VisitEventJpa visitEvent) {
		QPEvent qpEvent = new QPEvent(eventName, EventType.CFM, visitEvent.getUnitId(), visitEvent.getEventTime());
		VisitJpa visit = visitEvent.getVisit();
		qpEvent.setParameters(visit.copyParameters());
		addParametersFromEvent(visitEvent, qpEvent);
		setCallTimeFromVisit(qpEvent, visit);
		qpEvent.setParameter("visitId", visit.getId());
		qpEvent.setParameter("visitTimestamp", visit.getCreatedTimestamp());
		qpEvent.setParameter("branchId", visit.getBranchId());
		qpEvent.setParameter("ticket", visit.getTicketId());
		qpEvent.setSortOrder(visitEvent.getSortOrder());
		// The appointment keys are written only when the visit has an appointment id, so for
		// walk-in visits both keys are absent rather than null.
		if (visit.getAppointmentId() != null) {
			qpEvent.setParameter("appointmentId", visit.getAppointmentId());
			qpEvent.setParameter("appointmentStartTime", visit.getAppointmentStartTime());
		}
		// origEventType records the source entity's simple class name, here "VisitEventJpa", so
		// consumers can tell the three builders' output apart.
		qpEvent.setParameter("origEventType", VisitEventJpa.class.getSimpleName());
		qpEvent.setParameter("servicePointTransactionId", visitEvent.getServicePointTransactionId());
		qpEvent.setParameter("staffTransactionId", visitEvent.getStaffTransactionId());
		qpEvent.setParameter("visitTransactionId", visitEvent.getVisitTransactionId());
		qpEvent.setParameter("visitEventOriginId", visitEvent.getId());
		VisitEventJpa parent = visitEvent.getParent();
		// The key is always written; it holds null when the event has no parent.
		qpEvent.setParameter("parentVisitEventOriginId", parent != null ? parent.getId() : null);
		qpEvent.setParameter("deliveredServiceTransactionId", visitEvent.getDeliveredServiceTransactionId());
		qpEvent.setParameter("serviceTransactionId", visitEvent.getServiceTransactionId());
		return qpEvent;
	}

	private QPEvent createQPEventForStaffEvent(String eventName, StaffEventJpa staffEvent) {
		QPEvent qpEvent = new QPEvent(eventName, EventType.CFM, staffEvent.getUnitId(), staffEvent.getEventTime());
		addParametersFromEvent(staffEvent, qpEvent);
		qpEvent.setParameter("userId", staffEvent.getUserId());
		// The user value is read from the event's own parameter map, which addParametersFromEvent
		// has already copied under the same key.
		qpEvent.setParameter("user", staffEvent.getParameter("user"));
		qpEvent.setParameter("branchId", staffEvent.getBranchId());
		qpEvent.setParameter("origEventType", StaffEventJpa.class.getSimpleName());
		qpEvent.setParameter("staffTransactionId", staffEvent.getStaffTransactionId());
		qpEvent.setSortOrder(staffEvent.getSortOrder());
		return qpEvent;
	}

	private QPEvent createQPEventForServicePoint(String eventName, ServicePointEventJpa serviceEvent) {
		QPEvent qpEvent = new QPEvent(eventName, EventType.CFM, serviceEvent.getUnitId(), serviceEvent.getEventTime());
		addParametersFromEvent(serviceEvent, qpEvent);
		qpEvent.setParameter("userId", serviceEvent.getUserId());
		// Unlike the staff builder, user here comes from getUserName and replaces any "user" value
		// copied from the event's parameters.
		qpEvent.setParameter("user", serviceEvent.getUserName());
		qpEvent.setParameter("branchId", serviceEvent.getBranchId());
		qpEvent.setParameter("origEventType", ServicePointEventJpa.class.getSimpleName());
		qpEvent.setParameter("servicePointTransactionId", serviceEvent.getServicePointTransactionId());
		qpEvent.setParameter("staffTransactionId", serviceEvent.getStaffTransactionId());
		qpEvent.setSortOrder(serviceEvent.getSortOrder());
		return qpEvent;
	}

	private void setCallTimeFromVisit(QPEvent qpEvent, VisitJpa visit) {
		// callTime is written only when the visit has been called, so an uncalled visit's event
		// has no callTime key.
		if (visit.getCallTime() != null) {
			qpEvent.setParameter("callTime", visit.getCallTime());
		}
	}

	private void addParametersFromEvent(EventJpa event, QPEvent qpEvent) {
		// Returns quietly when the event or its parameter-name set is null, so an entity without
		// parameters adds nothing.
		if (event != null && event.getParameterNames() != null) {
			for (String key : event.getParameterNames()) {
				qpEvent.setParameter(key, event.getParameter(key));
			}
		}
	}
}
