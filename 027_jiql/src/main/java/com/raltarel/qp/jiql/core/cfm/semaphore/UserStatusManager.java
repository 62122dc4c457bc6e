package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;

/**
 * Builds UserStatus values, either from a completed result or from the branch's current state plus
 * an error.
 */
public interface UserStatusManager {

    /**
     * Make an UserStatus from a CfmResult (will also populate the CfmResult)
     * @param cfmResult The cfmResult
     * @return The userStatus
     * @throws QException
     */
    UserStatus createUserState(CfmResult cfmResult) throws QException;

    /**
     *
     * @param qe The exception
     * @param branchId The branch Id
     * @return The userstatus
     * @throws QException
     */
    UserStatus createUserState(Integer branchId, QException qe) throws QException;

    /**
     * Like createUserState with an error, except the exception is first converted with
     * UserStatusUtil.changeExceptionToVisitState.
     */
    UserStatus createUserStatusDeriveVisitState(Integer branchId, QException qe) throws QException;
}
