/*
 * Builds, stores, queries and deletes staff events for user sessions through StaffEventDao. Every
 * create method goes through createStaffEvent, which copies the session's user details and, when
 * given, the service point's details into event parameters; each public method then adds its
 * event-specific parameters. The user session start, work profile and service point session events
 * are passed to staffEventDao.create here, while the user session end, store-next and generic
 * events are only built and returned. The find and delete methods pass session ids, branch ids or
 * unit ids straight to the DAO.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.event.StaffEventType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventDao;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StaffEventManagerBean {

	private StaffEventDao	staffEventDao;

	@Autowired
	public void setStaffEventDao(StaffEventDao staffEventDao) {
		this.staffEventDao = staffEventDao;
	}

	/**
	 * Shared builder for every event type: it sets the unit id, then the branch, user and name
	 * parameters, then the service point details; it reads session without a null check, so
	 * session must be non-null.
	 */
	private StaffEventJpa createStaffEvent(EventTime eventTime,
			SessionJpa session, ServicePointJpa servicePoint, String eventName) {
		StaffEventJpa staffEvent = new StaffEventJpa(eventTime, eventName,
				session);
		staffEvent.setUnitId(getUnitId(session, servicePoint));

		// branchId is read back from the event as its constructor filled it in, not taken from the
		// session here.
		staffEvent.setParameter("branchId",
				staffEvent.getBranchId());
		staffEvent.setParameter("user", session.getUserName());
		staffEvent.setParameter("userName", session.getUserName());

		staffEvent.setParameter("userId", session.getUserId());

		Object firstNameObj = session.getParameter("firstName");
		// Missing first or last name parameters become empty strings, so the event always carries
		// both keys.
		String firstName = (firstNameObj == null) ? "" : (String) firstNameObj;
		staffEvent.setParameter("firstName", firstName);

		Object lastNameObj = session.getParameter("lastName");
		String lastName = (lastNameObj == null) ? "" : (String) lastNameObj;
		staffEvent.setParameter("lastName", lastName);
		addServicePointInfo(staffEvent, servicePoint);
		return staffEvent;
	}

	/**
	 * The session's own service point id wins over the passed service point, and with neither the
	 * event gets a null unit id; for example session service point 7 and servicePoint id 9 gives
	 * 7.
	 */
	private Long getUnitId(SessionJpa session, ServicePointJpa servicePoint) {
		if (session.getServicePointId() != null) {
			return session.getServicePointId();
		} else if (servicePoint != null) {
			return servicePoint.getId();
		} else {
			return null;
		}
	}

	private void addServicePointInfo(StaffEventJpa staffEvent,
			ServicePointJpa servicePoint) {
		// A null service point adds no service point keys, which is how the generic event, built
		// with null, ends up without them.
		if (servicePoint != null) {
			staffEvent.setParameter("servicePointLogicId",
					servicePoint.getLogicId());
			staffEvent.setParameter("servicePointName",
					servicePoint.getName());
			staffEvent.setParameter("servicePointId",
					servicePoint.getId());
			staffEvent.setParameter("servicePointProfileUnitName",
					servicePoint.getProfileUnitName());
		}
	}

	public void addWorkProfileInfo(StaffEventJpa staffEvent,
			WorkProfileJpa workProfile) {
		// Nothing is added for a null work profile; otherwise the work profile's id is stored
		// under the workProfile key alongside its original id and name.
		if (workProfile != null) {
			staffEvent.setParameter("workProfile",
					workProfile.getId());
			staffEvent.setParameter("workProfileOrigId",
					workProfile.getOrigId());
			staffEvent.setParameter("workProfileName",
					workProfile.getName());
		}
	}

	public StaffEventJpa createUserSessionStart(EventTime eventTime,
			SessionJpa session, ServicePointJpa servicePoint)
					throws QException {
		String eventName = StaffEventType.USER_SESSION_START.name();
		StaffEventJpa staffEvent = createStaffEvent(eventTime, session,
				servicePoint, eventName);
		staffEventDao.create(staffEvent);

		return staffEvent;
	}

	public StaffEventJpa createUserSessionEnd(EventTime eventTime,
			SessionJpa session, ServicePointJpa servicePoint)
					throws QException {
		String eventName = StaffEventType.USER_SESSION_END.name();
		StaffEventJpa staffEvent = createStaffEvent(eventTime, session,
				servicePoint, eventName);
		// Records how many transactions the session counted; this event is returned without being
		// passed to staffEventDao.create here.
		staffEvent.setParameter("numberOfTransactions",
				session.getNumberOfTransactions());

		return staffEvent;
	}

	public StaffEventJpa createSetWorkProfile(EventTime eventTime,
			SessionJpa session, ServicePointJpa servicePoint, WorkProfileJpa workProfile)
					throws QException {
		String eventName = StaffEventType.SET_WORK_PROFILE.name();
		StaffEventJpa staffEvent = createStaffEvent(eventTime, session,
				servicePoint, eventName);

		addServicePointInfo(staffEvent, servicePoint);
		// Work profile details are added after the common parameters, so a null workProfile leaves
		// only the session and service point keys.
		addWorkProfileInfo(staffEvent, workProfile);
		staffEventDao.create(staffEvent);

		return staffEvent;
	}

	public StaffEventJpa createClearWorkProfile(EventTime eventTime,
			SessionJpa session, ServicePointJpa servicePoint)
					throws QException {
		String eventName = StaffEventType.CLEAR_WORK_PROFILE_FOR_USER.name();
		StaffEventJpa staffEvent = createStaffEvent(eventTime, session,
				servicePoint, eventName);
		addServicePointInfo(staffEvent, servicePoint);
		staffEventDao.create(staffEvent);

		return staffEvent;
	}

	public StaffEventJpa createAddUserToStoreNext(EventTime eventTime,
			SessionJpa session, ServicePointJpa servicePoint, WorkProfileJpa workProfile) throws QException {
		String eventName = StaffEventType.ADD_USER_TO_STORE_NEXT.name();
		StaffEventJpa staffEvent = createStaffEvent(eventTime, session,
				servicePoint, eventName);
		addWorkProfileInfo(staffEvent, workProfile);

		return staffEvent;
	}

	public StaffEventJpa createRemoveUserFromStoreNext(EventTime eventTime,
			SessionJpa session,
			ServicePointJpa servicePoint) throws QException {
		String eventName = StaffEventType.REMOVE_USER_FROM_STORE_NEXT.name();
		StaffEventJpa staffEvent = createStaffEvent(eventTime, session,
				servicePoint, eventName);

		return staffEvent;
	}

	public StaffEventJpa createAddGenericStaffEvent(EventTime eventTime, SessionJpa session, String eventName) {
		String genericEventName = StaffEventType.STAFF_GENERIC.name();
		// Every generic event is stored under the STAFF_GENERIC type with no service point; the
		// caller's own event name is kept only in the genericStaffEvent parameter.
		StaffEventJpa staffEvent = createStaffEvent(eventTime, session, null, genericEventName);
		staffEvent.setParameter("genericStaffEvent", eventName);
		return staffEvent;
	}

	public StaffEventJpa findUserSessionStartEvent(SessionJpa session)
			throws QException {
		// Looks up the session's USER_SESSION_START event by session id.
		return staffEventDao.findBySessionAndEvent(session.getId(),
				StaffEventType.USER_SESSION_START.name());
	}

	public List<StaffEventJpa> findBySession(SessionJpa session)
			throws QException {
		return staffEventDao.findBySession(session.getId());
	}

	public void deleteBySession(SessionJpa session) throws QException {

		staffEventDao.deleteBySessionId(session.getId());
	}

	public void deleteByBranch(Integer branchId) throws QException {

		staffEventDao.deleteByBranch(branchId);
	}

	public StaffEventJpa findLastSetWorkProfileEvent(Integer branchId, Long unitId) throws QException {
		return staffEventDao.findLastSetWorkProfileEvent(branchId, unitId);
	}

	/**
	 * Returns null, not an empty list, when no service point session start events exist for the
	 * unit; otherwise it returns one user id per event in DAO order, duplicates included.
	 */
	public List<Integer> getUsers(Integer branchId, Integer logicServicePointId) throws QException {

		// Combines branchId and the service point's logic id into the unit id that
		// findEventsForUnit filters on, via CommonUtil.createUnitId with the SERVICE_POINT unit
		// type.
		Long servicePointId = CommonUtil.createUnitId(branchId, logicServicePointId, UnitType.SERVICE_POINT);

		List<Integer> userIds = null;
		String eventName = StaffEventType.USER_SERVICE_POINT_SESSION_START.name();
		List<StaffEventJpa> staffEvents = findEventsForUnit(servicePointId, eventName);
		if (staffEvents != null && staffEvents.size() > 0) {
			userIds = new ArrayList<Integer>();
			for (StaffEventJpa servicePointEvent : staffEvents) {
				userIds.add(servicePointEvent.getUserId());
			}

		}
		return userIds;
	}

	/**
	 * Return all staff events for unit with given unit ID
	 *
	 * @param unitId
	 */
	public List<StaffEventJpa> findEventsForUnit(Long unitId) {
		return staffEventDao.findByUnit(unitId);
	}

	/**
	 * Return the staff events with the given event name for unit with given
	 * unit ID
	 *
	 * @param unitId
	 * @param eventName
	 */
	public List<StaffEventJpa> findEventsForUnit(Long unitId, String eventName) {
		return staffEventDao.findByUnit(unitId, eventName);
	}

	public StaffEventJpa createServicePointUserSessionStartEvent(
			EventTime eventTime, SessionJpa session,
			ServicePointJpa servicePoint, boolean sendEvent) throws QException {
		String eventName = StaffEventType.USER_SERVICE_POINT_SESSION_START.name();
		StaffEventJpa event = createStaffEvent(eventTime, session,
				servicePoint, eventName);
		// The sendEvent flag is set as a parameter before staffEventDao.create, so it is handed to
		// the DAO together with the event.
		event.setParameter("sendEvent", sendEvent);
		staffEventDao.create(event);
		return event;
	}

	public StaffEventJpa createServicePointUserSessionEndEvent(
			EventTime eventTime, SessionJpa session,
			ServicePointJpa servicePoint, boolean sendEvent) throws QException {
		String eventName = StaffEventType.USER_SERVICE_POINT_SESSION_END.name();
		StaffEventJpa event = createStaffEvent(eventTime, session,
				servicePoint, eventName);
		event.setParameter("sendEvent", sendEvent);
		staffEventDao.create(event);
		return event;
	}

	public List<StaffEventJpa> getStaffEvents(Integer branchId) {
		return staffEventDao.findByBranch(branchId);
	}

}
