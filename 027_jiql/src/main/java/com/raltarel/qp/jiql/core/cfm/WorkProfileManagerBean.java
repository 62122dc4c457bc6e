/*
 * Implements WorkProfileManager over three in-memory per-branch caches of shallow work profiles,
 * filled lazily from WorkProfileDao and emptied per branch by resetCaches. setWorkProfile,
 * setWorkProfileForOtherUser and clearWorkProfile follow one order: resolve the session, change
 * its work profile id, create a staff event and send it as a command, update the user state, save
 * the session, refresh the session manager's work-profile cache with the old id, then return the
 * session, profile, visit and event in a CfmResult. Queue selection and called-visit history are
 * handed to a QueueSelector owned by this bean.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.queue.QueueSelector;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class WorkProfileManagerBean implements WorkProfileManager {

  private ServicePointDao servicePointDao;
  private SessionManager sessionManager;
  private WorkProfileDao workProfileDao;
  private VisitManager visitManager;

  private StaffEventManagerBean staffEventManagerBean;
  private CfmSendCommandManagerBean cfmSendCommandManagerBean;
  /**
   * Starts with its own instance so the bean works even if setUserStateUtil is never called.
   */
  private UserStateUtil userStateUtil = new UserStateUtil();
  /**
   * Branch id to queue orig id to the work profiles found for that queue; the inner map is created
   * on demand.
   */
  private Map<Integer, Map<Integer, List<WorkProfileJpa>>> branchQueueToWorkProfileMap =
      new HashMap<Integer, Map<Integer, List<WorkProfileJpa>>>();
  /**
   * Branch id to the branch's shallow work profiles; a null value, as left by resetCaches, means
   * the list is loaded again on the next read.
   */
  private Map<Integer, List<WorkProfileJpa>> branchWorkProfileCache = new HashMap<Integer, List<WorkProfileJpa>>();
  /**
   * Branch id to orig id to profile, built from the list in branchWorkProfileCache, so both caches
   * hold the same profile objects.
   */
  private Map<Integer, Map<Integer, WorkProfileJpa>> branchWorkProfileOrigIdWorkProfileCache =
      new HashMap<Integer, Map<Integer, WorkProfileJpa>>();

  private QueueSelector queueSelector = new QueueSelector();

  /**
   * The DAO is not stored here; it is handed straight to the QueueSelector.
   */
  public void setCallingRuleDao(CallingRuleDao callingRuleDao) {
    queueSelector.setCallingRuleDao(callingRuleDao);
  }

  public void setSessionManager(SessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }

  public void setWorkProfileDao(WorkProfileDao workProfileDao) {
    this.workProfileDao = workProfileDao;
  }

  public void setVisitManager(VisitManager visitManager) {
    this.visitManager = visitManager;
  }

  @Autowired
  public void setCfmSendCommandManagerBean(CfmSendCommandManagerBean cfmSendCommandManagerBean) {
    this.cfmSendCommandManagerBean = cfmSendCommandManagerBean;
  }
  @Autowired
  public void setStaffEventManagerBean(StaffEventManagerBean staffEventManagerBean) {
    this.staffEventManagerBean = staffEventManagerBean;
  }


  public void setServicePointDao(ServicePointDao servicePointDao) {
    this.servicePointDao = servicePointDao;
  }

  public void setUserStateUtil(UserStateUtil userStateUtil) {
    this.userStateUtil = userStateUtil;
  }

  @Override
  public void addOneCalledVisitToHistory(Integer branchId, Integer workProfileId, Integer userId,
      Queue queue) {
    // Only the queue's id reaches the selector.
    queueSelector.addOneCalledVisitToHistory(branchId, workProfileId, userId, queue.getQueueId());
  }

  @Override
  public List<WorkProfileJpa> getWorkProfiles(Integer branchId) throws QException {
    // The list is loaded once per branch, so repeated calls return the same list instance until
    // resetCaches.
    initWorkProfileCache(branchId);
    return branchWorkProfileCache.get(branchId);
  }

  @Override
  public WorkProfileJpa getWorkProfile(Integer branchId, Integer workProfileOrigId)
      throws QException {
    // The list cache must be filled first, because the orig-id map is built from it.
    initWorkProfileCache(branchId);
    initWorkProfileOrigIdToWorkProfileCache(branchId);
    WorkProfileJpa workProfile = null;
    if (isThereSomethingInWorkProfileOrigIdCache(branchId)) {
      Map<Integer, WorkProfileJpa> workProfileOrigIdCache =
          branchWorkProfileOrigIdWorkProfileCache.get(branchId);
      // Yields null when no profile in the branch has the requested orig id.
      workProfile = workProfileOrigIdCache.get(workProfileOrigId);
    }
    return workProfile;
  }

  private boolean isThereSomethingInWorkProfileOrigIdCache(Integer branchId) {
    return branchWorkProfileOrigIdWorkProfileCache.containsKey(branchId);
  }

  private void initWorkProfileOrigIdToWorkProfileCache(Integer branchId) {
    // After resetCaches stored null for a branch, the value check sees null and the map is rebuilt
    // from the list reloaded just before.
    if (origIdCacheCanBeInitialized(branchId)) {
      HashMap<Integer, WorkProfileJpa> workProfileOrigIdWorkProfileCache =
          new HashMap<Integer, WorkProfileJpa>();
      branchWorkProfileOrigIdWorkProfileCache.put(branchId, workProfileOrigIdWorkProfileCache);
      List<WorkProfileJpa> cachedWorkProfiles = branchWorkProfileCache.get(branchId);
      for (WorkProfileJpa cachedWorkProfile : cachedWorkProfiles) {
        // If two profiles share an orig id, the one later in the list wins.
        workProfileOrigIdWorkProfileCache.put(cachedWorkProfile.getOrigId(), cachedWorkProfile);
      }
    }
  }

  private boolean origIdCacheCanBeInitialized(Integer branchId) {
    return isWorkProfileOrigIdCacheEmpty(branchId) && isWorkProfileListCachePopulated(branchId);
  }

  private boolean isWorkProfileOrigIdCacheEmpty(Integer branchId) {
    // Tests the stored value, not the key, so a null left by resetCaches counts as empty.
    return branchWorkProfileOrigIdWorkProfileCache.get(branchId) == null;
  }

  private boolean isWorkProfileListCachePopulated(Integer branchId) {
    // Tests only the key, so it is true even when the stored list is null.
    return branchWorkProfileCache.containsKey(branchId);
  }

  private void initWorkProfileCache(Integer branchId) throws QException {
    // Both a branch never seen and one reset to null trigger a DAO load.
    if (branchWorkProfileCache.get(branchId) == null) {
      List<WorkProfileJpa> workProfiles = workProfileDao.findShallowWorkProfilesByBranch(branchId);
      branchWorkProfileCache.put(branchId, workProfiles);
    }
  }

  @Override
  public List<WorkProfileJpa> getWorkProfiles(Integer branchId, Integer queueOrigId)
      throws QException {
    // Creates the branch's inner map on first use for that branch.
    if (branchQueueToWorkProfileMap.get(branchId) == null) {
      branchQueueToWorkProfileMap.put(branchId, new HashMap<Integer, List<WorkProfileJpa>>());
    }
    Map<Integer, List<WorkProfileJpa>> queueToWorkProfileMap =
        branchQueueToWorkProfileMap.get(branchId);
    // Only a non-null stored list counts as a hit; a null result from the DAO is stored but
    // queried again next time.
    if (queueToWorkProfileMap.get(queueOrigId) != null) {
      return queueToWorkProfileMap.get(queueOrigId);
    }

    List<WorkProfileJpa> workProfiles =
        workProfileDao.findShallowWorkProfilesByBranchAndQueue(branchId, queueOrigId);
    queueToWorkProfileMap.put(queueOrigId, workProfiles);
    return workProfiles;
  }

  @Override
  public CfmResult setWorkProfile(EventTime eventTime, Integer branchId, String userName,
      Integer workProfileOrigId) throws QException {
    // Throws E8006 unless the branch's current session belongs to this user.
    SessionJpa session = getUser(branchId, userName);
    // Captured before the change so updateWorkProfileCache can receive the previous id.
    Integer oldWorkProfileId = session.getWorkProfileId();
    // Throws E8007 when the orig id is unknown; this happens before the session is modified, so it
    // stays unchanged.
    WorkProfileJpa workProfile = findWorkProfileByBranchAndOrigId(branchId, workProfileOrigId);
    session.setWorkProfileId(workProfile.getId());

    // Yields null when the session has no service point, and that null is passed on to
    // createSetWorkProfile.
    ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());

    StaffEventJpa staffEvent =
        staffEventManagerBean.createSetWorkProfile(eventTime, session, servicePoint, workProfile);
    // The command is sent before the session is saved.
    cfmSendCommandManagerBean.sendCommandForStaffEvent(staffEvent);

    userStateUtil.setWorkProfile(session);
    sessionManager.updateSession(session);
    sessionManager.updateWorkProfileCache(session, oldWorkProfileId);

    VisitJpa visit = null;
    // The visit is loaded only when the session carries a visit id.
    if (null != session.getVisitId()) {
      visit = getVisit(session);
    }
    CfmResult cfmResult = new CfmResult(session, workProfile, visit);
    cfmResult.addEvent(staffEvent);
    return cfmResult;
  }


  @Override
  public CfmResult setWorkProfileForOtherUser(EventTime eventTime, Integer branchId, String userName,
      Integer workProfileOrigId) throws QException {
    // Finds the session by user name alone, with no check against the current session.
    SessionJpa session = getOtherUser(branchId, userName);
    Integer oldWorkProfileId = session.getWorkProfileId();
    // A user without a service point gets E8056 naming that user, and nothing is changed.
    if (session.getServicePointId() != null) {
      WorkProfileJpa workProfile = findWorkProfileByBranchAndOrigId(branchId, workProfileOrigId);
      session.setWorkProfileId(workProfile.getId());

      ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());

      StaffEventJpa staffEvent =
          staffEventManagerBean.createSetWorkProfile(eventTime, session, servicePoint, workProfile);
      cfmSendCommandManagerBean.sendCommandForStaffEvent(staffEvent);

      userStateUtil.setWorkProfile(session);
      sessionManager.updateSession(session);
      sessionManager.updateWorkProfileCache(session, oldWorkProfileId);

      VisitJpa visit = null;
      if (null != session.getVisitId()) {
        visit = getVisit(session);
      }
      CfmResult cfmResult = new CfmResult(session, workProfile, visit);
      cfmResult.addEvent(staffEvent);
      return cfmResult;
    } else {
      throw new QException(QExceptionCode.E8056, new String[] {userName});
    }
  }


  @Override
  public CfmResult clearWorkProfile(EventTime eventTime, Integer branchId, String userName)
      throws QException {
    SessionJpa session = getUser(branchId, userName);
    // Rejected before any change when the user has no service point.
    if (session.getServicePointId() == null) {
      throw new QException(QExceptionCode.E8056, new String[] {session.getUserName()});
    }

    Integer oldWorkProfileId = session.getWorkProfileId();
    // A null id marks the session as having no work profile.
    session.setWorkProfileId(null);

    ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());
    StaffEventJpa clearProfileEvent =
        staffEventManagerBean.createClearWorkProfile(eventTime, session, servicePoint);
    cfmSendCommandManagerBean.sendCommandForStaffEvent(clearProfileEvent);

    // Uses the removed-profile state update instead of the one called when a profile is set.
    userStateUtil.setUserStateForRemovedWorkProfile(session);

    sessionManager.updateSession(session);
    sessionManager.updateWorkProfileCache(session, oldWorkProfileId);

    VisitJpa visit = null;
    if (null != session.getVisitId()) {
      visit = getVisit(session);
    }
    // The cast picks the constructor whose second parameter is a WorkProfileJpa while passing
    // null.
    CfmResult cfmResult = new CfmResult(session, (WorkProfileJpa) null, visit);
    cfmResult.addEvent(clearProfileEvent);
    return cfmResult;
  }

  /**
   * The workProfileId parameter is used as an orig id in the DAO lookup; a missing profile raises
   * E8007 with that id as text.
   */
  protected WorkProfileJpa findWorkProfileByBranchAndOrigId(Integer branchId,
      Integer workProfileId) throws QException {
    WorkProfileJpa workProfileJpa =
        workProfileDao.findByBranchAndOrigId(branchId, workProfileId);

    if (workProfileJpa == null) {
      throw new QException(QExceptionCode.E8007,
          new String[] {Integer.toString(workProfileId)});
    }

    return workProfileJpa;
  }

  protected SessionJpa getUser(Integer branchId, String userName) throws QException {
    SessionJpa sessionJpa = sessionManager.getCurrentSession(branchId);
    // Case-insensitive, so "Bob" and "bob" match; E8006 reports both the requested and the current
    // name.
    if (!sessionJpa.getUserName().equalsIgnoreCase(userName)) {
      throw new QException(QExceptionCode.E8006,
          new String[] {userName, sessionJpa.getUserName()});
    }
    return sessionJpa;
  }

  protected SessionJpa getOtherUser(Integer branchId, String userName) throws QException {
    // branchId is not used; the lookup is by user name only.
    return sessionManager.findByUserName(userName);
  }

  @Override
  public WorkProfileJpa getWorkProfile(Integer workProfileId) throws QException {
    // Reads by id through the DAO, bypassing the per-branch caches.
    return (WorkProfileJpa) workProfileDao.findById(workProfileId);
  }

  @Override
  public WorkProfileJpa getWorkProfile(Integer branchId, String userName) throws QException {
    SessionJpa session = getUser(branchId, userName);
    // E8010 is thrown when the user has no work profile set.
    if (session.getWorkProfileId() == null) {
      throw new QException(QExceptionCode.E8010);
    }
    return getWorkProfile(session.getWorkProfileId());
  }

  @Override
  public Queue selectQueue(Integer branchId, Integer workProfileId, Map<Integer, Queue> queues,
      SessionJpa session) throws QException {
    return queueSelector.selectQueue(branchId, queues, session);
  }

  @Override
  public void resetCaches(Integer branchId) {
    // The queue cache gets a fresh empty map while the other two get null; each form makes the
    // next read go to the DAO.
    branchQueueToWorkProfileMap.put(branchId, new HashMap<Integer, List<WorkProfileJpa>>());
    branchWorkProfileCache.put(branchId, null);
    branchWorkProfileOrigIdWorkProfileCache.put(branchId, null);
  }

  @Override
  public void resetCalledVisitHistory(Integer branchId) {
    // Clears only the selector's called-visit history for the branch, not the work profile caches.
    queueSelector.resetHistory(branchId);
  }

  @Override
  public WorkProfileJpa getTinyWorkProfile(Integer workProfileId) throws QException {
    return workProfileDao.getTinyWorkProfile(workProfileId);
  }

  /**
   * A null id yields null without calling the DAO.
   */
  private ServicePointJpa getTinyServicePoint(Long servicePointId) throws QException {
    if (servicePointId != null) {
      return servicePointDao.getTinyServicePoint(servicePointId);
    }
    return null;
  }

  private VisitJpa getVisit(SessionJpa session) throws QException {
    if (session.getVisitId() != null) {
      return visitManager.getVisit(session.getVisitId());
    } else {
      return null;
    }
  }

  @Override
  public WorkProfileJpa getWorkProfileConfiguration(Integer branchId, Integer workProfileOrigId)
      throws QException {
    // Always reads from the DAO; the caches are not consulted.
    return workProfileDao.getWorkProfileConfiguration(branchId, workProfileOrigId);
  }

}
