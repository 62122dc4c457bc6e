/*
 * Implements ServicePointManager by combining the service point and work profile DAOs with event
 * managers that create service point and staff events and a command sender that sends them. Open
 * state is worked out from staff events: a user's session counts as open when that user has more
 * start than end events, and the service point closes once starts and ends across all users are
 * equal and non-zero. Store-next membership lives in a static map of branch id to session ids,
 * shared by every instance. Three setters are marked @Autowired; the other collaborators are set
 * through plain setters.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.ServicePointState;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.event.ServicePointEventType;
import com.raltarel.qp.api.event.StaffEventType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.stat.TransactionIdUtil;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ServicePointManagerBean implements ServicePointManager {

  /**
   * The logger category is the interface name, so this bean's messages appear under
   * ServicePointManager.
   */
  private final Logger log = LoggerFactory.getLogger(ServicePointManager.class);

  private CfmSendCommandManagerBean cfmSendCommandManagerBean;

  private QueueManager queueManager;

  private ServicePointDao servicePointDao;

  private SessionManager sessionManager;

  private WorkProfileDao workProfileDao;

  private ServicePointEventManagerBean servicePointEventManagerBean;

  private StaffEventManagerBean staffEventManagerBean;

  private UserStateUtil userStateUtil = new UserStateUtil();

  /**
   * Supplies the new transaction id stamped on a service point when startServicePointSession opens
   * it.
   */
  private TransactionIdUtil transactionIdUtil = new TransactionIdUtil();

  // Session ids in store next state, per branch
  protected static Map<Integer, Set<Long>> storeNextMap =
      new ConcurrentHashMap<Integer, Set<Long>>();

  @Autowired
  public void setCfmSendCommandManagerBean(CfmSendCommandManagerBean cfmSendCommandManagerBean) {
    this.cfmSendCommandManagerBean = cfmSendCommandManagerBean;
  }

  public void setQueueManager(QueueManager queueManager) {
    this.queueManager = queueManager;
  }

  public void setServicePointDao(ServicePointDao servicePointDao) {
    this.servicePointDao = servicePointDao;
  }

  @Override
  public List<ServicePointJpa> getServicePoints(Integer branchId) throws QException {
    return servicePointDao.getServicePoints(branchId);
  }

  public void setSessionManager(SessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }

  public void setWorkProfileDao(WorkProfileDao workProfileDao) {
    this.workProfileDao = workProfileDao;
  }

  @Autowired
  public void setServicePointEventManagerBean(
      ServicePointEventManagerBean servicePointEventManagerBean) {
    this.servicePointEventManagerBean = servicePointEventManagerBean;
  }

  @Autowired
  public void setStaffEventManagerBean(StaffEventManagerBean staffEventManagerBean) {
    this.staffEventManagerBean = staffEventManagerBean;
  }


  @Override
  public List<ServicePointJpa> getServicePointsByDeviceType(Integer branchId, String deviceType)
      throws QException {
    return servicePointDao.getServicePointsByDeviceType(branchId, deviceType);
  }


  /**
   * Filters the list the DAO returned in place through its iterator, so entries that fail the
   * check are removed from that same list object. A null list from the DAO becomes
   * Collections.EMPTY_LIST, which is immutable.
   */
  @Override
  public List<ServicePointJpa> getServicePointsValidForUserPoolTransfer(Integer branchId)
      throws QException {
    List<ServicePointJpa> servicePoints = servicePointDao.getServicePoints(branchId);
    if (servicePoints != null) {
      Iterator<ServicePointJpa> iterator = servicePoints.iterator();
      while (iterator.hasNext()) {
        ServicePointJpa servicePoint = iterator.next();
        if (!isValidForUserPoolTransfer(servicePoint)) {
          iterator.remove();
        }
      }
    } else {
      servicePoints = Collections.EMPTY_LIST;
    }
    return servicePoints;
  }

  /**
   * Same in-place filtering as the user pool variant, except that a null list from the DAO is
   * returned as null.
   */
  @Override
  public List<ServicePointJpa> getServicePointsValidForServicePointPoolTransfer(Integer branchId)
      throws QException {
    List<ServicePointJpa> servicePoints = servicePointDao.getServicePoints(branchId);
    if (servicePoints != null) {
      Iterator<ServicePointJpa> iterator = servicePoints.iterator();
      while (iterator.hasNext()) {
        ServicePointJpa servicePoint = iterator.next();
        if (!isValidForServicePointPoolTransfer(servicePoint)) {
          iterator.remove();
        }
      }
    }
    return servicePoints;
  }

  /**
   * An explicit allowUserPoolTransfer parameter decides on its own: only Boolean TRUE passes, and
   * a null or false value rejects the service point even if it is a software workstation. Without
   * the parameter, the service point qualifies only when its device types include the software
   * workstation type's name.
   */
  private boolean isValidForUserPoolTransfer(ServicePointJpa servicePoint) {
    if (servicePoint.getParameterNames().contains("allowUserPoolTransfer")) {
      Boolean validForUserPoolTransfer =
          (Boolean) servicePoint.getParameter("allowUserPoolTransfer");
      return validForUserPoolTransfer != null && validForUserPoolTransfer.equals(Boolean.TRUE);
    } else {
      if (servicePoint.getDeviceTypes() != null
          && servicePoint.getDeviceTypes().contains(DefaultDeviceType.SW_WORKSTATION.getName())) {
        return true;
      }
      return false;
    }
  }

  /**
   * Same rule as isValidForUserPoolTransfer, keyed on the allowServicePointPoolTransfer parameter.
   */
  private boolean isValidForServicePointPoolTransfer(ServicePointJpa servicePoint) {
    if (servicePoint.getParameterNames().contains("allowServicePointPoolTransfer")) {
      Boolean validForServicePointPoolTransfer =
          (Boolean) servicePoint.getParameter("allowServicePointPoolTransfer");
      return validForServicePointPoolTransfer != null
          && validForServicePointPoolTransfer.equals(Boolean.TRUE);
    } else {
      if (servicePoint.getDeviceTypes() != null
          && servicePoint.getDeviceTypes().contains(DefaultDeviceType.SW_WORKSTATION.getName())) {
        return true;
      }
      return false;
    }
  }

  /**
   * Opens the service point if it has no open event, then starts this user's session there unless
   * the staff events show one already open. Example: for the first user, the state becomes OPEN, a
   * new transaction id is set, a start event is created and sent, and the entity is saved; a
   * second user skips that block and only gets a staff start event. An unknown id throws E8000
   * through findServicePoint. The result holds null for any event that was not created.
   */
  @Override
  public CfmResult startServicePointSession(EventTime eventTime, SessionJpa session,
      Long servicePointId) throws QException {
    ServicePointJpa servicePoint = findServicePoint(servicePointId);
    ServicePointEventJpa startServicePointEvent =
        servicePointEventManagerBean.findOpenServicePointEvent(servicePoint);
    ServicePointEventJpa startEventForServicePoint = null;
    StaffEventJpa startUserServicePointSessionEvent = null;
    WorkProfileJpa workProfile = getWorkProfile(session);
    if (startServicePointEvent == null) {
      servicePoint.setState(ServicePointState.OPEN);
      servicePoint.setTransactionId(transactionIdUtil.getNewTransactionId());
      startEventForServicePoint = servicePointEventManagerBean.createStartEventForServicePoint(
          eventTime, session, servicePoint, workProfile);
      cfmSendCommandManagerBean.sendCommandForServicePointEvent(startEventForServicePoint,
          servicePoint);

      // The entity returned by update replaces the local reference, so the staff event lookup and
      // the result use the persisted one.
      servicePoint = servicePointDao.update(servicePoint);
    }
    List<StaffEventJpa> staffEventList = staffEventManagerBean.findEventsForUnit(servicePoint.getId());
    // Prevents a duplicate start for a user who already has an open session at this unit.
    if (!isServicePointSessionStartedForUser(session, staffEventList)) {
      session.setServicePointId(servicePoint.getId());
      startUserServicePointSessionEvent =
          staffEventManagerBean.createServicePointUserSessionStartEvent(eventTime, session,
              servicePoint, true);
      addWorkProfileInformationToEvent(startUserServicePointSessionEvent, workProfile);
      cfmSendCommandManagerBean.sendCommandForStaffEvent(startUserServicePointSessionEvent);
    }
    return new CfmResult(session, servicePoint, null, startEventForServicePoint,
        startUserServicePointSessionEvent);
  }

  /**
   * Returns null when the session has no work profile id, and that null is passed on to event
   * creation and addWorkProfileInfo.
   */
  protected WorkProfileJpa getWorkProfile(SessionJpa session) throws QException {
    WorkProfileJpa workProfile = null;
    if (session.getWorkProfileId() != null) {
      workProfile = workProfileDao.findById(session.getWorkProfileId());
    }
    return workProfile;
  }

  private void addWorkProfileInformationToEvent(StaffEventJpa startUserServicePointSessionEvent,
      WorkProfileJpa workProfile) {
    staffEventManagerBean.addWorkProfileInfo(startUserServicePointSessionEvent,
        workProfile);
  }

  /**
   * Ends this user's session at the service point and closes the service point when every start
   * event has a matching end. An unknown id takes a cleanup path: the session's service point id
   * is cleared, leftover service point events for that id are deleted, the session is saved, and
   * null is returned instead of a CfmResult.
   */
  @Override
  public CfmResult endServicePointSession(EventTime eventTime, SessionJpa session,
      Long servicePointId, boolean sendEvent) throws QException {
    ServicePointJpa servicePoint = getServicePoint(servicePointId);
    if (servicePoint == null) {
      session.setServicePointId(null);
      servicePointEventManagerBean.deleteByServicePoint(servicePointId);
      sessionManager.updateSession(session);
      return null;
    }

    List<ServicePointEventJpa> servicePointEventList =
        servicePointEventManagerBean.findEventsForServicePoint(servicePoint);
    List<StaffEventJpa> staffEvents = staffEventManagerBean.findEventsForUnit(servicePoint.getId());
    CfmResult cfmResult = new CfmResult(session, servicePoint);

    if (isServicePointSessionStartedForUser(session, staffEvents)) {
      StaffEventJpa staffEvent = staffEventManagerBean
          .createServicePointUserSessionEndEvent(eventTime, session, servicePoint, sendEvent);
      // Appending the new end event lets areAllUserSessionsEnded count it; without it the last
      // user leaving would leave the service point open.
      staffEvents.add(staffEvent);
      // Runs before the service point id is cleared on the session, because the removal looks up
      // the session's service point.
      removeSessionFromInStoreNext(eventTime, session.getBranchId(), session.getId());
      session.setServicePointId(null);

      cfmSendCommandManagerBean.sendEndUserServicePointSession(staffEvent, sendEvent);
      cfmResult.addEvent(staffEvent);
    }

    // Example: starts from users A and B with only A's end recorded give 2 against 1, so the
    // service point stays open; once B ends, 2 equals 2 and it closes.
    if (areAllUserSessionsEnded(staffEvents)) {
      ServicePointEventJpa endServicePointEvent = servicePointEventManagerBean
          .createEndEventForServicePoint(eventTime, session, servicePoint);
      servicePointEventList.add(endServicePointEvent);
      servicePoint.setState(ServicePointState.CLOSED);
      // Closing resets the transaction count to zero as well as setting the state to CLOSED.
      servicePoint.setNumberOfTransactions(0);
      servicePoint = servicePointDao.update(servicePoint);


      cfmSendCommandManagerBean.sendCommandForServicePointEvent(endServicePointEvent, servicePoint);
      cfmResult.addEvent(endServicePointEvent);
      // This unit's service point events are deleted only after the end command has been sent with
      // the new end event.
      servicePointEventManagerBean.deleteByServicePoint(servicePoint.getId());
    }
    return cfmResult;
  }

  /**
   * Counts only events whose user id equals the session's user id; a user counts as started when
   * starts exceed ends. A null list or no matching events gives false. Example: START, END, START
   * for the same user give 2 against 1, so true.
   */
  protected boolean isServicePointSessionStartedForUser(SessionJpa session,
      List<StaffEventJpa> servicePointStaffEvents) throws QException {
    // User servicepoint session is already started, make sure that a new session for the same
    // user is not created.
    if (servicePointStaffEvents != null) {
      int start = 0;
      int end = 0;

      for (StaffEventJpa event : servicePointStaffEvents) {
        if (event.getUserId().equals(session.getUserId())) {
          if (event.getEventName().equals(StaffEventType.USER_SERVICE_POINT_SESSION_START.name())) {
            start++;
          } else if (event.getEventName()
              .equals(StaffEventType.USER_SERVICE_POINT_SESSION_END.name())) {
            end++;
          }
        }
      }
      if (start > end) {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts starts and ends across all users, not per user, so only the totals must balance. With
   * zero starts it returns false, so a unit without staff start events is never reported as ended.
   * A null list throws NullPointerException.
   */
  protected boolean areAllUserSessionsEnded(List<StaffEventJpa> servicePointEventList) {
    int startedSessions = 0;
    int endedSessions = 0;
    for (StaffEventJpa staffEvent : servicePointEventList) {

      if (staffEvent.getEventName().equals(StaffEventType.USER_SERVICE_POINT_SESSION_END.name())) {
        endedSessions++;
      }

      if (staffEvent.getEventName().equals(StaffEventType.USER_SERVICE_POINT_SESSION_START.name())) {
        startedSessions++;
      }
    }

    // Close servicepoint if all users have ended their sessions.
    if (startedSessions > 0 && startedSessions == endedSessions) {
      return true;
    }
    return false;
  }

  /**
   * Unlike getServicePoint, a missing service point raises E8000 with the logic id and branch id
   * that CommonUtil takes from the unit id.
   */
  protected ServicePointJpa findServicePoint(Long servicePointId) throws QException {
    ServicePointJpa servicePoint = servicePointDao.findById(servicePointId);
    if (servicePoint == null) {
      Integer branchId = CommonUtil.getBranchId(servicePointId);
      Integer logicServicePointId = CommonUtil.getUnitLogicId(servicePointId);
      throw new QException(QExceptionCode.E8000, logicServicePointId.toString(),
          branchId.toString());
    }
    return servicePoint;
  }

  @Override
  public ServicePointJpa getServicePoint(Long servicePointId) throws QException {
    // May return null; endServicePointSession relies on that to choose its cleanup path.
    return servicePointDao.findById(servicePointId);
  }

  @Override
  public ServicePointJpa getTinyServicePoint(Long servicePointId) throws QException {
    return servicePointDao.getTinyServicePoint(servicePointId);
  }

  @Override
  public QueueElementJpa nextVisit(Integer branchId, SessionJpa session) throws QException {
    QueueElementJpa queueElement = null;
    // Passes the session's work profile id together with the session; the queue manager chooses
    // the visit.
    queueElement = queueManager.nextVisit(branchId, session.getWorkProfileId(), session);
    return queueElement;
  }

  /**
   * A missing parameter, a null value or anything but Boolean TRUE counts as false.
   */
  private boolean isSingleSession(ServicePointJpa servicePoint){
    if (servicePoint.getParameterNames().contains("singleSession")) {
      Boolean singleSession = (Boolean) servicePoint.getParameter("singleSession");
      return singleSession != null && singleSession.equals(Boolean.TRUE);
    }
    return false;
  }

  /**
   * Same reading rule as isSingleSession, for the storeNext parameter.
   */
  private boolean isStoreNext(ServicePointJpa servicePoint){
    if (servicePoint.getParameterNames().contains("storeNext")) {
      Boolean storeNext = (Boolean) servicePoint.getParameter("storeNext");
      return storeNext != null && storeNext.equals(Boolean.TRUE);
    }
    return false;
  }

  /**
   * Acts only when both singleSession and storeNext are TRUE; otherwise it returns null and
   * changes nothing. On that path the session id is added to the branch's store-next set, the user
   * state is set and the session saved, and the result carries an add-to-store-next staff event
   * and the work profile. No command is sent here.
   */
  @Override
  public CfmResult putSessionInStoreNextState(EventTime eventTime, Integer branchId,
      SessionJpa session, ServicePointJpa servicePoint) throws QException {
    CfmResult cfmResult = null;
    if (isSingleSession(servicePoint) && isStoreNext(servicePoint)) {
      addSessionToStoreNext(branchId, session.getId());
      userStateUtil.inStoreNext(session);
      sessionManager.updateSession(session);
      WorkProfileJpa workProfile = workProfileDao.getTinyWorkProfile(session.getWorkProfileId());
      StaffEventJpa addUserToStoreNext =
          staffEventManagerBean.createAddUserToStoreNext(eventTime, session, servicePoint, workProfile);
      cfmResult = new CfmResult(session, servicePoint, addUserToStoreNext);
      cfmResult.setWorkProfile(workProfile);
    }
    return cfmResult;
  }

  /**
   * Removes the id from the branch's set before loading the session and service point, so if a
   * later lookup fails the id is already gone and only an error is logged. Returns null both on
   * failure and when the session was not in the set.
   */
  @Override
  public CfmResult removeSessionFromInStoreNext(EventTime eventTime, Integer branchId,
      Long sessionId) {
    CfmResult cfmResult = null;

    try {
      if (isSessionInStoreNext(branchId, sessionId)) {
        removeSessionFromStoreNext(branchId, sessionId);

        SessionJpa session = sessionManager.findBySessionId(sessionId);
        // Needs the session to still hold its service point id, which is why
        // endServicePointSession calls this before clearing it.
        ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());
        StaffEventJpa removeUserFromStoreNext =
            staffEventManagerBean.createRemoveUserFromStoreNext(eventTime, session, servicePoint);
        cfmResult = new CfmResult(session, servicePoint, removeUserFromStoreNext);
      }
    } catch (Exception e) {
      log.error("Failed to remove session with id {} from store next cache", sessionId);
    }
    return cfmResult;
  }

  /**
   * Always returns a UserStatus; when no start event is found, branch, service point and work
   * profile fields stay unset. The work profile id and name come from the event's workProfile and
   * workProfileName parameters.
   */
  @Override
  public UserStatus getLatestUserServicePointSessionStart(Integer branchId, Long servicePointId) throws QException {
    ServicePointEventJpa servicePointEventJpa = servicePointEventManagerBean
        .findLatestUserServicePointSessionStart(servicePointId);
    UserStatus userStatus = new UserStatus();
    if (servicePointEventJpa != null) {
      userStatus.setBranchId(branchId);
      // UserStatus takes an int, so the long service point id is narrowed with intValue.
      userStatus.setServicePointId(Long.valueOf(servicePointId).intValue());
      userStatus.setWorkProfileId((Integer) servicePointEventJpa.getParameter("workProfile"));
      userStatus.setWorkProfileName((String) servicePointEventJpa.getParameter("workProfileName"));
    }
    return userStatus;
  }

  @Override
  public Set<Long> getSessionsInStoreNext(Integer branchId) {
    // Returns a new LinkedHashSet copy in insertion order, so changes to the result do not touch
    // the shared set.
    return new LinkedHashSet<Long>(getSessionsInStoreNextInternal(branchId));
  }

  /**
   * Creates the branch's set on first use, even from read-only calls such as isSessionInStoreNext.
   * The set is backed by a synchronized LinkedHashMap, which keeps insertion order and
   * synchronizes each single add, remove and contains call.
   */
  private Set<Long> getSessionsInStoreNextInternal(Integer branchId) {
    if (storeNextMap.get(branchId) == null) {
      Set<Long> set =
          Collections.newSetFromMap(Collections.synchronizedMap(new LinkedHashMap<Long, Boolean>()));
      storeNextMap.put(branchId, set);
    }
    return storeNextMap.get(branchId);
  }

  protected void addSessionToStoreNext(Integer branchId, Long sessionId) {
    Set<Long> sessionsInStoreNext = getSessionsInStoreNextInternal(branchId);
    sessionsInStoreNext.add(sessionId);
  }

  protected void removeSessionFromStoreNext(Integer branchId, Long sessionId) {
    getSessionsInStoreNextInternal(branchId).remove(sessionId);
  }

  protected boolean isSessionInStoreNext(Integer branchId, Long sessionId) {
    return getSessionsInStoreNextInternal(branchId).contains(sessionId);
  }

  /**
   * Builds the unit id from the branch and logic id, rejects an unknown service point with E8094
   * and an event name that matches a built-in type with E8097, then records the event against the
   * branch's current session. The event is returned in the result; no command is sent here.
   */
  @Override
  public CfmResult addGenericServicePointEvent(EventTime eventTime, Integer branchId,
      Integer servicePointLogicId, String eventName, Map<String, String> parameters)
      throws QException {

    Long servicePointId =
        CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);

    ServicePointJpa servicePoint = getTinyServicePoint(servicePointId);

    if (servicePoint == null) {
      throw new QException(QExceptionCode.E8094, servicePointLogicId + "");
    }

    validateGenericEventName(eventName);

    SessionJpa session = sessionManager.getCurrentSession(branchId);

    ServicePointEventJpa servicePointEventJpa =
        servicePointEventManagerBean.createAddGenericServicePointEvent(eventTime, session,
            servicePoint, eventName, parameters);

    CfmResult cfmResult = new CfmResult(session, servicePointEventJpa);

    return cfmResult;
  }

  @Override
  public void update(ServicePointJpa servicePoint) throws QException {
    // Unlike the internal update calls, the entity returned by the DAO is not used.
    servicePointDao.update(servicePoint);
  }

  // Generic event names must not clash with a built-in service point event type.
  private void validateGenericEventName(String eventName) throws QException {
    try {
      // The name is upper-cased before the lookup, so a lower-case spelling of a built-in type
      // name is also rejected; an unknown name makes valueOf throw IllegalArgumentException, which
      // counts as success.
      ServicePointEventType.valueOf(eventName.toUpperCase());
      throw new QException(QExceptionCode.E8097, eventName);
    } catch (IllegalArgumentException e) {
      // not a built-in event type, so the name is valid
    }
  }

}
