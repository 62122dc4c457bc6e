/*
 * Declares the staff session operations of the cfm layer: starting and ending a user's session at
 * a branch and at a service point, looking up sessions by user, login, id or branch, resetting,
 * expiring and deleting them, and reporting user status and session variables. Operations that
 * change state mostly take an EventTime and return a CfmResult with the resulting events.
 * ServicePointManagerBean uses updateSession, findBySessionId and getCurrentSession from it.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface SessionManager {
  SessionJpa getCurrentSessionWithoutValidation(Integer branchId) throws QException;

  SessionJpa getCurrentSession(Integer branchId) throws QException;

  SessionJpa getCurrentSession(Integer branchId, Long servicePointId) throws QException;

  void updateSession(SessionJpa session) throws QException;

  void updateWorkProfileCache(SessionJpa session, Integer oldWorkProfileId) throws QException;

  CfmResult startUserSession(EventTime eventTime, Integer branchId, String userLogin)
      throws QException;
  /**
   * Unlike the other CfmResult operations here, it takes no EventTime.
   */
  CfmResult setUserSessionParameter(Integer branchId, String userLogin, String parameterName, String parameterValue)
	      throws QException;
  CfmResult endUserSession(EventTime eventTime, Integer branchId, String userLogin, EndType endType) throws QException;

  CfmResult startUserServicePointSession(EventTime eventTime, Integer branchId, Long servicePointId)
      throws QException;

  CfmResult endUserServicePointSession(EventTime eventTime, Integer branchId, Long servicePointId)
      throws QException;

  void removeVisitsFromSessions(Integer branchId);

  /**
   * Declares no checked exception, unlike the session start and end operations.
   */
  CfmResult resetSessions(EventTime eventTime, Integer branchId, boolean deleteSessions, EndType endType);

  /**
   * The session id is a String here, while findBySessionId takes a Long.
   */
  void expireSession(String userLogin, Long servicePointId, String sessionId);

  /**
   * Unlike the overload below, this takes only the branch id, and no service point id.
   */
  List<SessionJpa> getStartedSessions(Integer branchId) throws QException;

  List<SessionJpa> getStartedSessions(Integer branchId, Long servicePointId) throws QException;

  /**
   * Declares a store-next end per service point, beside ServicePointManager's per-session
   * removeSessionFromInStoreNext.
   */
  CfmResult endStoreNext(EventTime eventTime, Integer branchId, Long servicePointId)
      throws QException;

  SessionJpa findByUser(Integer userId) throws QException;

  SessionJpa findBySessionId(Long sessionId) throws QException;

  SessionJpa findByUserName(String userLogin) throws QException;

  List<User> getUsersWithStartedSessions(Integer branchId, Long servicePointId) throws QException;

  List<User> getUsersWithStartedSessions(Integer branchId, boolean isOnlyLoggedInUsers) throws QException;

  void deleteUserSession(String userLogin, boolean force);

  List<TinyUserStatus> getUsersWithWorkProfile(Integer branchId, Integer workProfileId)
      throws QException;

  Map<String, Serializable> getUserSessionVariables(Integer branchId, String userLogin)
      throws QException;

  void updateShiroSession(SessionJpa session) throws QException;

  UserStatus getCurrentUserStatus(int branchId, long servicePointId) throws QException;

  CfmResult addGenericStaffEvent(EventTime eventTime, Integer branchId, String userLogin, String eventName,
      Map<String, String> parameters) throws QException;

}
