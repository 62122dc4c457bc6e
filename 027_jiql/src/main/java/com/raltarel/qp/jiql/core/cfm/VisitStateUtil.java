/*
 * Derives a visit's VisitState from three sources: the branch display queue, the visit's
 * "confirmNeeded" parameter and the "needed" markers on events of its current service.
 * getVisitState tests these in a fixed order and returns the first state that is not OK. So a
 * visit in the display queue reports VISIT_IN_DISPLAY_QUEUE even when it also needs an outcome.
 * VisitManagerUtil calls visitInDisplayQueue, and its checkIfDeliveredServiceNeeded writes the
 * deliveredServiceStatus marker read here.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.connectors.dto.VisitState;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.jiql.core.cfm.displayqueue.DisplayQueue;
import com.raltarel.qp.jiql.core.cfm.displayqueue.DisplayQueueElement;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import java.util.Iterator;

public class VisitStateUtil {

	/**
	 * Returns the state of the visit
	 * 
	 * @param visit
	 * @return
	 */
	public static VisitState getVisitState(VisitJpa visit) {
		if (visitInDisplayQueue(visit)) {
			return VisitState.VISIT_IN_DISPLAY_QUEUE;
		}

		if (confirmNeeded(visit)) {
			return VisitState.CONFIRM_NEEDED;
		}

		VisitState visitState = areOutcomeOrDeliveredServiceNeededForService(visit);
		if (visitState != VisitState.OK) {
			return visitState;
		}

		return areOutcomeNeededForDeliveredService(visit);

	}

	// checks whether the visit is in the display queue of its branch
	public static boolean visitInDisplayQueue(VisitJpa visit) {
		// The display queue is looked up per branch. A missing or empty queue means the visit is
		// not in it.
		DisplayQueue displayQueue = DisplayQueue.getInstance(visit.getBranchId());
		if (displayQueue == null || displayQueue.size() == 0) {
			return false;
		}

		Iterator<DisplayQueueElement> it = displayQueue.iterator();

		while (it.hasNext()) {
			DisplayQueueElement displayQueueElement = it.next();
			// Comparing primitive long values avoids == on Long objects, which would compare
			// references.
			if (displayQueueElement.getVisitId().longValue() == visit.getId().longValue()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the value of the visit parameter "confirmNeeded", false if not set
	 * 
	 * @return
	 */
	protected static boolean confirmNeeded(VisitJpa visit) {
		boolean confirmNeeded = false;
		// Presence is checked by name first. The stored value is then unboxed, so it must be a
		// non-null Boolean.
		if (visit.getParameterNames().contains("confirmNeeded")) {
			confirmNeeded = (Boolean) visit.getParameter("confirmNeeded");
		}
		return confirmNeeded;
	}

	/**
	 * Example: a current service event with deliveredServiceStatus=needed and outcome=needed gives
	 * OUTCOME_OR_DELIVERED_SERVICE_NEEDED, and one with only outcome=needed gives OUTCOME_NEEDED.
	 * A null current service id matches no event and yields OK.
	 */
	protected static VisitState areOutcomeOrDeliveredServiceNeededForService(VisitJpa visit) {
		for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
			// only the event of the current service is checked
			if (visitEvent.getId().equals(visit.getCurrentServiceId())) {

				boolean needsOutcome = false;
				boolean needsDeliveredService = false;
				//below parameter is set in checkIfDeliveredServiceNeeded

				String dsStatus = (String) visitEvent.getParameter("deliveredServiceStatus");
				if (dsStatus != null) {
					if (dsStatus.equals("needed")) {

						// this service doesn't have any delivered services yet
						needsDeliveredService = true;
					}
				}

				String oStatus = (String) visitEvent.getParameter("outcome");
				if (oStatus != null) {
					if (oStatus.equals("needed")) {
						needsOutcome = true;
					}
				}
				//Return result bases on flags
				if (needsDeliveredService && needsOutcome) {
					return VisitState.OUTCOME_OR_DELIVERED_SERVICE_NEEDED;
				} else if (needsDeliveredService) {
					return VisitState.DELIVERED_SERVICE_NEEDED;
				} else if (needsOutcome) {
					return VisitState.OUTCOME_NEEDED;
				}
			}
		}
		return VisitState.OK;
	}

	/**
	 * Only ADD_DELIVERED_SERVICE events whose parent is the current service count, and the first
	 * one with outcome "needed" decides. Such events must have a parent, since getParent() is
	 * dereferenced.
	 */
	protected static VisitState areOutcomeNeededForDeliveredService(VisitJpa visit) {

		for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
			if (visitEvent.getEventName().equals(VisitEventType.ADD_DELIVERED_SERVICE.name())) {
				if (visit.getCurrentServiceId() != null) {
					if (visit.getCurrentServiceId().equals(visitEvent.getParent().getId())) {
						String oStatus = (String) visitEvent.getParameter("outcome");
						if (null != oStatus) {
							if (oStatus.equals("needed")) {
								return VisitState.OUTCOME_FOR_DELIVERED_SERVICE_NEEDED;

							}
						}
					}
				}

			}
		}

		return VisitState.OK;
	}

	protected static VisitEventJpa getLastVisitEvent(VisitJpa visit) {
		// The visit must have at least one event, or get(-1) throws IndexOutOfBoundsException.
		int lastIdx = visit.getVisitEvents().size() - 1;
		VisitEventJpa visitEvent = visit.getVisitEvents().get(lastIdx);

		return visitEvent;
	}
}
