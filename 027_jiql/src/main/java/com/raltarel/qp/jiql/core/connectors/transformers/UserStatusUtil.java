/*
 * Builds a UserStatus snapshot from a CfmResult, either from its session and current visit alone
 * or with user and visit states forced by a caller-supplied state or by a QException. Each public
 * createUserStatus overload leads into the private four-argument one, which fills the status in a
 * fixed order: branch, user state, visit state, service point, visit, work profile. The exception
 * overload first turns the error code into both states through the two change methods, which
 * rethrow any code they do not list. A null state means the value is derived from the session or
 * the current visit instead.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.UserState;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitState;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.VisitStateUtil;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import org.joda.time.DateTime;

public class UserStatusUtil {
  /**
   * Single shared converter that addVisitInfo uses for every status built through this class.
   */
  private static VisitUtil visitUtil = new VisitUtil();

  public static UserStatus createUserStatus(CfmResult cfmResult, String dateTimeFormat) {
    return createUserStatus(cfmResult, null, null, dateTimeFormat);
  }
  
  /**
   * Both translations run before anything is built, so an unlisted error code is rethrown here and
   * no status object is created.
   */
  public static UserStatus createUserStatus(CfmResult cfmResult, QException qException, String dateTimeFormat) throws QException {
    UserState userState = changeExceptionToUserState(qException);
    VisitState visitState = changeExceptionToVisitState(qException);
    
    return createUserStatus(cfmResult, userState, visitState, dateTimeFormat);
  }


  public static UserStatus createUserStatus(CfmResult cfmResult, VisitState visitState, String dateTimeFormat) throws QException {
    return createUserStatus(cfmResult, null, visitState, dateTimeFormat);
  }

  private static UserStatus createUserStatus(CfmResult cfmResult, UserState userState, VisitState visitState, String dateTimeFormat) {
    UserStatus userStatus = new UserStatus();
    
    addBranchInfo(userStatus, cfmResult);
    // User state must be set before visit state, because addVisitState reads it back from
    // userStatus to decide the WRAPUP override.
    addUserState(userStatus, userState, cfmResult);
    addVisitState(userStatus, visitState, cfmResult); 
    addServicePointInfo(userStatus, cfmResult.getServicePoint());
    addVisitInfo(userStatus, cfmResult.getCurrentVisit(), cfmResult.getNow(), dateTimeFormat, cfmResult.getTimeZone());
    addWorkProfileInfo(userStatus, cfmResult.getWorkProfile());
    
    return userStatus;
  }


  private static void addBranchInfo(UserStatus userStatus, CfmResult cfmResult) {
    if(cfmResult.getSession() != null) userStatus.setBranchId(cfmResult.getSession().getBranchId());
  }


  private static void addUserState(UserStatus userStatus, UserState userState, CfmResult cfmResult) {
    // A forced state wins; otherwise the state is derived from the session by getUserState.
    if(userState == null) {
      userStatus.setUserState(getUserState(cfmResult.getSession())); 
    } else {
      userStatus.setUserState(userState);
    }
  }

  private static void addVisitState(UserStatus userStatus, VisitState visitState, CfmResult cfmResult) {
    // A forced state, including one mapped from an exception, is kept; only a null is replaced by
    // the state derived from the current visit, and it stays null when there is no visit.
    if(visitState == null && cfmResult.getCurrentVisit() != null) {
      visitState = VisitStateUtil.getVisitState(cfmResult.getCurrentVisit());
    } 
    
    // An OK visit is reported as WRAPUP while the user is wrapping up, e.g. user WRAPUP plus
    // derived OK gives visit WRAPUP; any other pair is stored unchanged.
    if(visitState == VisitState.OK && userStatus.getUserState() == UserState.WRAPUP) {
      userStatus.setVisitState(VisitState.WRAPUP);
    } else {
      userStatus.setVisitState(visitState);
    }
  }
  
  private static void addVisitInfo(UserStatus userStatus, VisitJpa visitJpa, DateTime nowInbranchTimeZone, String dateTimeFormat, String timeZone) {
    Visit visit = null;
    // Without a current visit the status visit is set explicitly to null.
    if(visitJpa != null) { 
      visit = visitUtil.createVisit(visitJpa, dateTimeFormat, nowInbranchTimeZone, timeZone);
    }
    userStatus.setVisit(visit);
  }

  private static void addServicePointInfo(UserStatus userStatus, ServicePointJpa servicePoint) {
    if(servicePoint != null) {
      // The stored id is passed through CommonUtil.getUnitLogicId rather than copied as is.
      Integer logicServicePointId = CommonUtil.getUnitLogicId(servicePoint.getId());
      userStatus.setServicePointId(logicServicePointId);
      userStatus.setServicePointName(servicePoint.getName());
      userStatus.setServicePointState(servicePoint.getState());
      // Device types arrive as one comma-separated string, e.g. "a,b" becomes ["a", "b"]; when it
      // is null the device-type field is left unset.
      if (servicePoint.getDeviceTypes() != null) {
        userStatus.setServicePointDeviceTypes(servicePoint.getDeviceTypes().split(","));
      }
    }
  }

  private static void addWorkProfileInfo(UserStatus userStatus, WorkProfileJpa workProfile) {
    if(workProfile != null) {
      // The profile is reported by its original id, not by getId.
      userStatus.setWorkProfileId(workProfile.getOrigId());
      userStatus.setWorkProfileName(workProfile.getName());
    }
  }
  
  private static UserState getUserState(SessionJpa session) {
    // An attached visit id means SERVING unless the session already records WRAPUP; e.g. visit id
    // set and state WRAPUP gives WRAPUP, while visit id set and state INACTIVE gives SERVING.
    if(session.getVisitId() != null) {
      if(null != session.getUserState()&&session.getUserState()==UserState.WRAPUP){
          return  UserState.WRAPUP;
      }
      return UserState.SERVING;
    } else if(session.getUserState() == UserState.INACTIVE && session.getWorkProfileId() == null) {
      return UserState.NO_PROFILE_SET;
    } else {
      return session.getUserState();
    }
  }

  public static UserState changeExceptionToUserState(QException e) throws QException{
    // All codes listed from 8035 onward map to SERVING, and the finer distinction is carried by
    // changeExceptionToVisitState; any unlisted code rethrows the same exception.
    switch (e.getErrorCode()) {
      case 8010:
        return UserState.NO_PROFILE_SET;
      case 8014:
        return UserState.NO_STARTED_SERVICE_POINT_SESSION;
      case 8015:
        return UserState.INACTIVE;
      case 8035:
        return UserState.SERVING;
      case 8036:
        return UserState.SERVING;
      case 8037:
        return UserState.SERVING;
      case 8039:
        return UserState.SERVING;
      case 8040:
        return UserState.SERVING;
      case 8041:
        return UserState.SERVING;
      case 8049:
        return UserState.SERVING;
      default:
        throw e;
      }
  }
  
  public static VisitState changeExceptionToVisitState(QException e) throws QException {
    // Lists the same codes as changeExceptionToUserState; 8010 and 8014 give null, so
    // addVisitState later derives the visit state from the current visit if there is one.
    switch (e.getErrorCode()) {
      case 8010:
        return null;
      case 8014:
        return null;
      case 8015:
        return VisitState.NO_CALLABLE_VISITS;
      case 8035:
        return VisitState.DELIVERED_SERVICE_NEEDED;
      case 8036:
        return VisitState.OUTCOME_NEEDED;
      case 8037:
        return VisitState.OUTCOME_FOR_DELIVERED_SERVICE_NEEDED;
      case 8039:
        return VisitState.OUTCOME_OR_DELIVERED_SERVICE_NEEDED;
      case 8040:
        return VisitState.VISIT_IN_DISPLAY_QUEUE;
      case 8041:
        return VisitState.CALL_NEXT_TO_QUICK;
      case 8049:
        return VisitState.CONFIRM_NEEDED;
      default:
       throw e;
      }
  }
  

}
