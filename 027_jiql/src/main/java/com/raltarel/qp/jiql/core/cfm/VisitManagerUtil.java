/*
 * Holds the guard checks shared by visit operations. Each check inspects a session or visit and
 * throws QException with its own error code when its rule fails. The rules read the visit's
 * ordered event list, its unserved, served and customer id lists, and parameters such as
 * "confirmNeeded". The static predicates can be called without an instance: recall and no-show
 * reuse the recycle rule, and checkThatVisitCalled asks VisitStateUtil about the display queue.
 * checkIfDeliveredServiceNeeded is the exception: it marks the service event for VisitStateUtil to
 * read later and never throws.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisitManagerUtil {

	private final Logger log = LoggerFactory.getLogger(VisitManagerUtil.class);

	/**
	 * Operations across two branches are rejected with E8027. branchId must not be null, since
	 * equals is called on it.
	 */
	protected void checkBranches(Integer branchId, Integer toBranchId) throws QException {

		if (!branchId.equals(toBranchId)) {
			throw new QException(QExceptionCode.E8027);
		}
	}

	protected void checkThatIsNotVisitCreateEvent(VisitEventJpa visitEvent) throws QException {
		if (visitEvent.getEventName().equals(VisitEventType.VISIT_CREATE.name())) {
			throw new QException(QExceptionCode.E8016);
		}
	}

	protected void checkUserServicePointSession(SessionJpa sessionJpa) throws QException {
		// A session with no service point id has no service point session. The user name is placed
		// into the E8014 message.
		if (sessionJpa.getServicePointId() == null) {
			log.debug("There is no user service point session started for user with user name {}", sessionJpa.getUserName());
			throw new QException(QExceptionCode.E8014, new String[] { sessionJpa.getUserName() });
		}
	}

	/**
	 * Throws QException if no work profile is set in the session
	 * 
	 * @param currentSession
	 * @return the session
	 * @throws QException
	 */
	public SessionJpa checkThatWorkProfileIsSetForUser(SessionJpa currentSession) throws QException {

		if (currentSession.getWorkProfileId() == null) {
			throw new QException(QExceptionCode.E8010);
		}
		return currentSession;
	}

	protected void verifyThatUserHasVisit(SessionJpa currentSession) throws QException {

		if (currentSession.getVisitId() == null) {
			throw new QException(QExceptionCode.E8021);
		}
	}

	/**
	 * Check if the session's service point is the given service point
	 * 
	 * @param session
	 * @param branchId
	 * @param servicePointId
	 * @throws QException
	 */
	protected void checkUserServicePoint(SessionJpa session, Integer branchId, Long servicePointId) throws QException {

		// equals is called on servicePointId, so a session with no service point fails with E8008.
		// The message carries the logic id derived by CommonUtil, not the full unit id.
		if (!servicePointId.equals(session.getServicePointId())) {
			throw new QException(QExceptionCode.E8008, new String[] { Integer.toString((CommonUtil.getUnitLogicId(servicePointId))) });
		}
	}

	/**
	 * Finds the ADD_SERVICE event with the given id, removes that id from the unserved list and
	 * hands the list back through addUnservedServiceIds. An id that matches no ADD_SERVICE event
	 * leaves the visit unchanged.
	 */
	protected void removeServiceIdFromVisit(VisitJpa visit, Long visitServiceId) throws QException {
		for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
			if (visitEvent.getEventName().equals(VisitEventType.ADD_SERVICE.name())) {
				if (visitEvent.getId().equals(visitServiceId)) {
					checkThatIsNotVisitCreateEvent(visitEvent);
					List<Long> list = visit.getUnservedServiceIdList();
					// visitServiceId is a Long, so List.remove(Object) is chosen. It removes that
					// value, not the element at that index.
					list.remove(visitServiceId);
					visit.addUnservedServiceIds(list);
					break;

				}
			}
		}
	}

	protected void checkIfVisitCanBeRecycled(VisitJpa visit) throws QException {

		if (!recycleAllowed(visit)) {
			throw new QException(QExceptionCode.E8044);
		}
	}

	/**
	 * Recall and no-show use exactly the recycle rule. Only the error code differs: E8045 and
	 * E8046 versus E8044.
	 */
	public static boolean recallAllowed(VisitJpa visit) {
		return recycleAllowed(visit);
	}

	protected void checkIfVisitCanBeRecalled(VisitJpa visit) throws QException {

		if (!recallAllowed(visit)) {
			throw new QException(QExceptionCode.E8045);
		}
	}

	public static boolean noshowAllowed(VisitJpa visit) {
		return recycleAllowed(visit);
	}

	protected void checkIfVisitCanBeSetAsNoShow(VisitJpa visit) throws QException {

		if (!noshowAllowed(visit)) {
			throw new QException(QExceptionCode.E8046);
		}
	}

	/**
	 * A visit qualifies only if it is not walk direct and its newest event is VISIT_CALL. The
	 * event list needs at least one element, because get(size - 1) on an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public static boolean recycleAllowed(VisitJpa visit) {
		// visit cannot be walk direct
		if (isWalkDirect(visit)) {
			return false;
		}

		// last event needs to be visit call
		int lastIdx = visit.getVisitEvents().size() - 1;
		VisitEventJpa visitEvent = visit.getVisitEvents().get(lastIdx);
		if (!visitEvent.getEventName().equals(VisitEventType.VISIT_CALL.name())) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true only for a VISIT_CREATE event whose walkDirect parameter equals true, with no
	 * served services and no transfer event anywhere in the list. Example: [VISIT_CREATE
	 * walkDirect=true, VISIT_CALL] with no served services gives true. Adding a
	 * VISIT_TRANSFER_TO_QUEUE event at any position gives false.
	 */
	public static boolean isWalkDirect(VisitJpa jiqlVisit) {

		// loop over all events
		List<VisitEventJpa> events = jiqlVisit.getVisitEvents();
		boolean createdAsWalkDirect = false;
		for (VisitEventJpa visitEvent : events) {

			String eventName = visitEvent.getEventName();

			if (eventName.equals(VisitEventType.VISIT_CREATE.toString())) {
				// equals(true) autoboxes to Boolean.TRUE, so only a Boolean parameter can match.
				if (visitEvent.getParameter("walkDirect") != null && visitEvent.getParameter("walkDirect").equals(true)) {
					createdAsWalkDirect = true;

					// a walk direct visit that already has served services is not treated as walk direct
					if (jiqlVisit.getServedServiceIdList() != null && jiqlVisit.getServedServiceIdList().size() > 0) {
						return false;
					}
				}

			} else if (eventName.equals(VisitEventType.VISIT_TRANSFER_TO_QUEUE.toString()) || eventName.equals(VisitEventType.VISIT_TRANSFER_TO_SERVICE_POINT_POOL.toString())
					|| eventName.equals(VisitEventType.VISIT_TRANSFER_TO_USER_POOL.toString())) {
				return false;

			}

		}
		return createdAsWalkDirect;
	}

	protected void checkIfConfirmIsNeeded(VisitJpa visit) throws QException {

		Serializable value = visit.getParameter("confirmNeeded");
		if (value != null) {
			// The value is cast to Boolean, so it must be stored as one. Absent or false lets the
			// caller proceed.
			if ((Boolean) value) {
				throw new QException(QExceptionCode.E8049);
			}
		}
	}

	/**
	 * Error message is thrown when visit isn't users current visit.
	 * 
	 * @param visitId
	 * @param currentSession
	 * @throws QException
	 */
	protected void checkThatVisitBelongsToUser(Long visitId, SessionJpa currentSession) throws QException {
		if (!isUsersVisit(visitId, currentSession)) {
			throw new QException(QExceptionCode.E8054, new String[] { visitId.toString(), currentSession.getUserName() });
		}
	}

	protected boolean isUsersVisit(Long visitId, SessionJpa currentSession) {
		// Returns false when the session holds no visit.
		return (currentSession.getVisitId() != null && currentSession.getVisitId().equals(visitId));
	}

	/**
	 * Throws QException if the visit has no call time or is in the display queue.
	 * 
	 * @param visit
	 * @throws QException
	 */
	protected void checkThatVisitCalled(VisitJpa visit) throws QException {
		// A visit never called and a visit still in the display queue both report the same E8040.
		if (visit.getCallTime() == null) {
			throw new QException(QExceptionCode.E8040);
		}

		if (VisitStateUtil.visitInDisplayQueue(visit)) {
			throw new QException(QExceptionCode.E8040);
		}
	}

	/**
	 * This only ever sets the marker. If the current service already has a delivered service, the
	 * parameter is left as it was, not cleared. VisitStateUtil turns the marker into
	 * DELIVERED_SERVICE_NEEDED.
	 */
	protected void checkIfDeliveredServiceNeeded(VisitJpa visit, VisitEventJpa visitEventForService) throws QException {
		boolean needsDeliveredService = true;

		// if this service doesn't have any already delivered services, the delivered service parameter is set to
		// "needed"
		for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
			if (visitEvent.getParent() != null) {
				// A delivered service belongs to the current service when its parent event's id
				// equals the visit's current service id.
				if (visitEvent.getParent().getId().equals(visit.getCurrentServiceId()) && visitEvent.getEventName().equals(VisitEventType.ADD_DELIVERED_SERVICE.name())) {
					needsDeliveredService = false;
				}
			}
		}

		if (needsDeliveredService) {
			visitEventForService.setParameter("deliveredServiceStatus", "needed");
		}

	}

	protected void checkThatVisitServiceExistAsUnserved(VisitJpa visit, Long visitServiceId) throws QException {
		List<Long> unservedSevices = visit.getUnservedServiceIdList();
		for (Long serviceId : unservedSevices) {
			// Ids are compared by value with equals, so distinct Long instances with equal values
			// match.
			if (serviceId.equals(visitServiceId)) {
				return;
			}
		}
		// Service is not among the unserved services
		throw new QException(QExceptionCode.E8020, new String[] { Long.toString(visitServiceId.longValue()) });
	}

	protected void checkThatVisitIsNotAWalkDirect(VisitJpa visit) throws QException {
		if (isWalkDirect(visit)) {
			throw new QException(QExceptionCode.E8044);
		}
	}

	protected boolean isCustomerAlreadyConnectedToVisit(VisitJpa visit, Long newCustomerId) {
		// A null customer list counts as no customers connected.
		if (visit.getCustomerIdList() != null) {
			for (Long customerId : visit.getCustomerIdList()) {
				if (customerId.equals(newCustomerId)) {
					return true;
				}
			}
		}
		return false;
	}

	protected void verifyThatListsContainsSameIds(List<Long> oldServiceIdList, List<Long> newServiceIdList) throws QException {
		// Null lists or lists of different sizes give E8070. An old id missing from the new list
		// gives E8071. Duplicate counts are not compared, so old [1, 1, 2] and new [1, 2, 2] pass.
		if ((oldServiceIdList == null) || (newServiceIdList == null)) {
			throw new QException(QExceptionCode.E8070);
		}
		if (oldServiceIdList.size() != newServiceIdList.size()) {
			throw new QException(QExceptionCode.E8070);
		}
		for (Long oldId : oldServiceIdList) {
			if (!newServiceIdList.contains(oldId)) {
				throw new QException(QExceptionCode.E8071);
			}
		}
	}

	/**
	 * Returns the external name of the given unserved visit service, or null if not found
	 * 
	 * @param visit
	 * @param nextServiceId
	 * @return
	 */
	public static String readNextVisitServiceNameFromVisit(VisitJpa visit, Long nextServiceId) {
		// Returns the serviceExtName of the event whose id is nextServiceId, but only when that id
		// is in the unserved list. A served or unknown id, or an empty unserved list, gives null.
		if (visit.getUnservedServiceIdList() != null && visit.getUnservedServiceIdList().size() > 0) {
			for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
				for (Long ids : visit.getUnservedServiceIdList()) {
					if (nextServiceId.equals(ids)) {
						if (nextServiceId.equals(visitEvent.getId())) {
							return (String) visitEvent.getParameter("serviceExtName");
						}
					}
				}
			}
		}
		return null;
	}
}
