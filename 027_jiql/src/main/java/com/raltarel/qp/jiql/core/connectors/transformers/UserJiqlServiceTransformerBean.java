/*
 * Turns users, work profiles and session data for a branch into connector DTOs, and handles logins
 * through Shiro. Work-profile getters map entities and drop duplicates by orig id, while user and
 * session queries go to SessionManager or UserManager. A user status is built from a CfmResult:
 * its missing service point, work profile and current visit are looked up from the session's ids,
 * then UserStatusUtil formats it using a date-time format. That format is read once from the
 * system parameters and kept in a static field. There are two logins: by login code, which builds
 * an authenticated "__deviceRealm" subject, or by user name and password against the current
 * subject, followed by a permission check.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Variable;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.transformers.UserServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.UserManager;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.ServicePointManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserJiqlServiceTransformerBean implements UserServiceTransformer {

   private final Logger log = LoggerFactory.getLogger(getClass());
   /**
    * Static, so it is shared by every instance. It stays null until getDateTimeFormat first loads
    * it, and later changes to the system parameter are not re-read.
    */
   public static String dateTimeFormat = null;


   private ServicePointManager servicePointManager;

   private SessionManager sessionManager;
   private VisitManager visitManager;
   private WorkProfileManager workProfileManager;
   private UserManager userManager;
   private SystemParameterCache systemParameterCache;

   public void setServicePointManager(ServicePointManager servicePointManager) {
      this.servicePointManager = servicePointManager;
   }

   public void setSessionManager(SessionManager sessionManager) {
      this.sessionManager = sessionManager;
   }

   /**
    * This is the only setter marked for autowiring.
    */
   @Autowired
   public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
      this.systemParameterCache = systemParameterCache;
   }

   public void setVisitManager(VisitManager visitManager) {
      this.visitManager = visitManager;
   }

   public void setWorkProfileManager(WorkProfileManager workProfileManager) {
      this.workProfileManager = workProfileManager;
   }

   public void setUserManager(UserManager userManager) {
      this.userManager = userManager;
   }

   @Override
   public List<WorkProfile> getWorkProfiles(Integer branchId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Work Profiles, branch id {}", branchId);
      }
      final List<WorkProfileJpa> workProfileJpaList = workProfileManager.getWorkProfiles(branchId);
      return createWorkProfiles(workProfileJpaList);
   }

   @Override
   public List<WorkProfile> getWorkProfilesForBranchAndQueue(Integer branchId, Integer queueLogicId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Work Profiles for branch and queue, branch id {}, queue id {}", branchId, queueLogicId);
      }
      final List<WorkProfileJpa> workProfileJpaList = workProfileManager.getWorkProfiles(branchId, queueLogicId);
      return createWorkProfiles(workProfileJpaList);
   }

   private List<WorkProfile> createWorkProfiles(List<WorkProfileJpa> fromWorkProfileJpaList) {
      // Orig ids already emitted. The first entity for each orig id wins; for example, orig ids 3,
      // 7, 3 produce two profiles, 3 and 7, in that order.
      final Set<Integer> origIdsAdded = new HashSet<>();
      final List<WorkProfile> connectorWorkProfiles = new ArrayList<>();
      if (fromWorkProfileJpaList != null) {
         for (WorkProfileJpa workProfileJpa : fromWorkProfileJpaList) {
            if (!origIdsAdded.contains(workProfileJpa.getOrigId())) {
               connectorWorkProfiles.add(createWorkProfile(workProfileJpa));
               origIdsAdded.add(workProfileJpa.getOrigId());
            }
         }
      }
      return connectorWorkProfiles;
   }

   private WorkProfile createWorkProfile(WorkProfileJpa workProfileJpa) {
      final WorkProfile connectorWorkProfile = new WorkProfile();
      // The DTO id is the orig id, matching the key used for removing duplicates.
      connectorWorkProfile.setId(workProfileJpa.getOrigId());
      connectorWorkProfile.setName(workProfileJpa.getName());
      return connectorWorkProfile;
   }

   @Override
   public WorkProfile getWorkProfile(Integer branchId, String userName) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Work Profile, branch id {}, user name {}", branchId, userName);
      }
      final WorkProfileJpa workProfileJpa = workProfileManager.getWorkProfile(branchId, userName);
      // A null entity from the manager makes createWorkProfile throw NullPointerException.
      return createWorkProfile(workProfileJpa);
   }

   @Override
   public UserStatus setUserSessionParameter(Integer branchId, String userName, Variable sessionVariable) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Set a User Session Variable, branch id {}, user name {}, variable name {}, variable value {}"
                 , branchId, userName, sessionVariable.getName(), sessionVariable.getValue());
      }

      CfmResult cfmResult = null;
      // A QException from the manager is not rethrown. The caller gets a status built from the
      // current session, with the error attached.
      try {
         cfmResult = sessionManager.setUserSessionParameter(branchId, userName, sessionVariable.getName(), sessionVariable.getValue());
      } catch (QException e) {
         return createUserState(branchId, e);
      }

      return createUserState(cfmResult);
   }

   /**
    * The session is fetched without validation for the given branch and wrapped in a fresh
    * CfmResult, then filled like a normal result. The exception is passed to UserStatusUtil so it
    * appears in the status.
    */
   protected UserStatus createUserState(Integer branchId, QException e) throws QException {
      final SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(branchId);
      CfmResult cfmResult = new CfmResult(session);
      updateCfmResult(cfmResult);
      return UserStatusUtil.createUserStatus(cfmResult, e, getDateTimeFormat());
   }

   protected UserStatus createUserState(CfmResult cfmResult) throws QException {
      // Fills any missing parts of the result before formatting; the date-time format may be
      // loaded on this first call.
      updateCfmResult(cfmResult);
      return UserStatusUtil.createUserStatus(cfmResult, getDateTimeFormat());
   }

   /**
    * Get information about current user.
    */
   @Override
   public User getCurrentUser() throws QException {
      final User user = userManager.getUser();
      if (log.isDebugEnabled()) {
         log.debug("getCurrentUser -> {}", user);
      }
      return user;
   }

   /**
    * Get the account of the current user.
    */
   @Override
   public Account getCurrentAccount() throws QException {
      final Account account = userManager.getAccount();
      if (log.isDebugEnabled()) {
         log.debug("getCurrentAccount() -> {}", account);
      }
      return account;
   }

   /**
    * Get information about a user.
    */
   @Override
   public User getUser(String userName) throws QException {
      final User user = userManager.getUser(userName);
      if (log.isDebugEnabled()) {
         log.debug("getCurrentUser -> {}", user);
      }
      return user;
   }

   /**
    * Get information about a user account.
    */
   public Account getAccount(String userName) throws QException {
      final Account account = userManager.getAccount(userName);
      if (log.isDebugEnabled()) {
         log.debug("getCurrentAccount() -> {}", account);
      }
      return account;
   }

   /**
    * Only parts that are still null are looked up, so values already set by the manager are kept.
    * With no session, nothing is filled. Each lookup returns null when the matching id on the
    * session is null.
    */
   private void updateCfmResult(CfmResult cfmResult) throws QException {
      if (cfmResult.getSession() != null) {
         if (cfmResult.getServicePoint() == null) {
            cfmResult.setServicePoint(getTinyServicePoint(cfmResult.getSession()));
         }
         if (cfmResult.getWorkProfile() == null) {
            cfmResult.setWorkProfile(getTinyWorkProfile(cfmResult.getSession()));
         }

         if (cfmResult.getCurrentVisit() == null) {
            cfmResult.setCurrentVisit(getVisit(cfmResult.getSession()));
         }
      }
   }

   private VisitJpa getVisit(SessionJpa session) throws QException {
      if (session.getVisitId() != null) {
         return visitManager.getVisit(session.getVisitId());
      }
      return null;
   }

   private ServicePointJpa getTinyServicePoint(SessionJpa session) throws QException {
      if (session.getServicePointId() != null) {
         return servicePointManager.getTinyServicePoint(session.getServicePointId());
      }
      return null;
   }

   private WorkProfileJpa getTinyWorkProfile(SessionJpa session) throws QException {
      if (session.getWorkProfileId() != null) {
         return workProfileManager.getTinyWorkProfile(session.getWorkProfileId());
      }
      return null;
   }

   @Override
   public List<User> getUsersOnServicePoint(Integer branchId, Integer servicePointLogicId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Users on Service Point, branch id {}, service point {}", branchId, servicePointLogicId);
      }
      // The branch-local logic id becomes a unit id through CommonUtil.createUnitId with
      // SERVICE_POINT, because the session query is keyed by that unit id.
      final Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
      return sessionManager.getUsersWithStartedSessions(branchId, servicePointId);

   }

   @Override
   public List<TinyUserStatus> getUsersWithWorkProfile(Integer branchId, Integer workProfileOrigId) throws QException {
      if (log.isTraceEnabled()) {
         log.trace("Get Users on Branch with work profile id, branch id {}, work profile id {}", branchId, workProfileOrigId);
      }
      return sessionManager.getUsersWithWorkProfile(branchId, workProfileOrigId);
   }

   @Override
   public List<User> getUsers(Integer branchId, String onlyServicePoints) throws QException {
      if (log.isTraceEnabled()) {
         log.trace("Get Users on Branch, branch id {}", branchId);
      }

      // The optional text parameter is reduced to a boolean before the session query.
      return sessionManager.getUsersWithStartedSessions(branchId, getBooleanValueFromMatrixParameter(onlyServicePoints));
   }

   @Override
   public List<User> getUserLoggedInToServicePointValidForUserPoolTransfer(Integer branchId) throws QException {
      final List<User> users = new ArrayList<>();
      // Users from every service point valid for pool transfer are appended in turn, with no
      // duplicates removed. A null list from the manager would throw in the loop.
      final List<ServicePointJpa> servicePoints = servicePointManager.getServicePointsValidForUserPoolTransfer(branchId);
      for (ServicePointJpa servicePoint : servicePoints) {
         users.addAll(sessionManager.getUsersWithStartedSessions(branchId, servicePoint.getId()));
      }
      return users;
   }

   @Override
   public Map<String, Serializable> getUserSessionVariables(Integer branchId, String userName) throws QException {
      if (log.isTraceEnabled()) {
         log.trace("Get User session variable, branch id {}, user name {}", branchId, userName);
      }
      return sessionManager.getUserSessionVariables(branchId, userName);
   }

   /**
    * Returns true if any "&"-separated piece, trimmed and lowercased, equals "true". For example,
    * "a& TRUE" gives true, while null, "" or "yes" give false.
    */
   private boolean getBooleanValueFromMatrixParameter(String matrixParameter) {
      boolean value = false;

      if (null != matrixParameter) {
         String[] splitOnAmp = matrixParameter.split("&");
         for (String subString : splitOnAmp) {
            if (subString.trim().toLowerCase().equals(Boolean.TRUE.toString())) {
               value = Boolean.TRUE;
               break;
            }
         }
      }

      return value;
   }

   static final Subject deviceLogin(String userName) {
      // Shiro's getSession creates a session if the current subject has none; the host read here
      // is copied to the new subject.
      final Subject current = SecurityUtils.getSubject();
      final String host = current.getSession().getHost();
      final Subject.Builder builder = new Subject.Builder(SecurityUtils.getSecurityManager());
      // The principal is only the user name in the "__deviceRealm" realm, and the subject is
      // marked authenticated without checking any credentials. buildSubject does not bind it to
      // the thread; the caller receives it.
      final SimplePrincipalCollection principals = new SimplePrincipalCollection(userName, "__deviceRealm");
      builder.principals(principals);
      builder.authenticated(true);
      builder.host(host);
      return builder.buildSubject();
   }

   @Override
   public Object login(String loginCode, String application, Integer branchId) throws QException {

      Account user = null;
      // A null or empty code skips the lookup and ends in E1100.
      if (loginCode != null && loginCode.length() > 0) {
         user = userManager.getUserForLoginCode(loginCode);
      }
      if (user != null) {
         // The account must list both the requested application module and the branch id;
         // otherwise E1094 is thrown with the user name, application and branch.
         if (user.getModules().contains(application) && user.getBranchIds().contains(branchId)) {
            // login the user
            return deviceLogin(user.getUserName());
         }
         throw new QException(QExceptionCode.E1094, new String[]{user.getUserName(), application, branchId.toString()});
      }
      // Here user is null, so the message argument is the login code itself.
      throw new QException(QExceptionCode.E1100, new String[]{(user != null) ? user.getUserName() : loginCode});
   }

   @Override
   public Object login(String userName, String password, String application, Integer branchId) throws QException {

      final Subject currentUser = SecurityUtils.getSubject();
      try {
         // An already-authenticated subject is not asked for credentials again; only the
         // permission check below runs.
         if (!currentUser.isAuthenticated()) {
            UsernamePasswordToken token = new UsernamePasswordToken(userName, password, currentUser.getSession().getHost());
            currentUser.login(token);
         }
         // A failed login and a missing permission both become E1100 with the user name, so
         // callers cannot tell them apart.
         SecurityUtil.checkPermission(application, branchId);
         return currentUser;
      } catch (AuthenticationException ae) {
         throw new QException(QExceptionCode.E1100, new String[]{userName});
      } catch (AAAException e) {
         throw new QException(QExceptionCode.E1100, new String[]{userName});
      }
   }

   private String getDateTimeFormat() throws QException {
      // Loaded lazily from "general.connector.date.time.format". A parameter missing from the
      // cache would fail on getValue.
      if (dateTimeFormat == null) {
         dateTimeFormat = systemParameterCache.getSystemParameter("general.connector.date.time.format").getValue();
      }
      return dateTimeFormat;
   }

   @Override
   public UserStatus getUserStatus() throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get user status for current user");
      }

      // No branch id is given, so the current session is found without validation or branch
      // filtering.
      final SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(null);
      CfmResult cfmResult = new CfmResult(session);
      updateCfmResult(cfmResult);
      // The Shiro session is updated with the same session entity after the result is filled and
      // before the status is built.
      sessionManager.updateShiroSession(session);
      return UserStatusUtil.createUserStatus(cfmResult, getDateTimeFormat());
   }
}
