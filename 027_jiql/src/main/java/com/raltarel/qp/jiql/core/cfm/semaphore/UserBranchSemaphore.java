/*
 * Contract for a user's life cycle at a branch: starting and ending user and service point
 * sessions, logging out, choosing or clearing a work profile, cancelling a wait for a visit and
 * recording generic staff events. Every method except addGenericStaffEvent returns a UserStatus,
 * and all of them may throw QException.
 */
package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;

import java.util.Map;

public interface UserBranchSemaphore {
    UserStatus startUserSession(Integer branchId, String userName) throws QException;

    UserStatus endUserSession(Integer branchId, String userName) throws QException;
    
    UserStatus forceEndUserSessionByLogout(Integer branchId, String userName) throws QException;

    /**
     * The force flag is passed as a String, not a boolean; neither logout method takes a branch id
     * or user name.
     */
    UserStatus logout(String isForceStr) throws QException;

    /**
     * Overload of logout that also takes a terminal timeout flag. The public modifier changes nothing in an
     * interface.
     */
    public UserStatus logout(String isForceStr, String isTerminalTimeoutStr) throws QException;

    UserStatus startUserServicePointSession(Integer branchId, Integer servicePointLogicId) throws QException;

    UserStatus endUserServicePointSession(Integer branchId, Integer servicePointLogicId) throws QException;

    UserStatus setWorkProfile(Integer branchId, String userName, Integer workProfileOrigId) throws QException;
    
    UserStatus setWorkProfileForOtherUser(Integer branchId, String userName, Integer workProfileOrigId) throws QException;


    UserStatus cancelWaitForVisit(Integer branchId, Integer servicePointLogicId) throws QException;
    
    void addGenericStaffEvent(Integer branchId, String userName, String eventName, Map<String, String> parameters) throws QException;

    UserStatus clearWorkProfile(Integer branchId, String userName) throws QException;


}
