package com.raltarel.qp.jiql.core.cfm.transactions;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.EndType;

import java.util.Map;

/**
 * Staff session and work profile actions for one branch. Users are named by userName, and service
 * points by their logic id within the branch. setWorkProfile acts on the acting user, and
 * setWorkProfileForOtherUser names someone else. endStoreNext ends the wait for an assigned visit.
 * Every action returns a CfmResult or throws QException.
 */
public interface UserTransaction {

    /**
     * Start user session
     *
     * @param branchId
     * @param userName
     * @return
     * @throws com.raltarel.qp.exception.QException
     */
    public CfmResult startUserSession(Integer branchId, String userName) throws QException;

    /**
     * End user session
     *
     * @param branchId
     * @param userName
     * @param forceType
     * @return
     * @throws QException
     */
    public CfmResult endUserSession(Integer branchId, String userName, EndType forceType) throws QException;

    /**
     * Start Service Point Session
     *
     * @param branchId
     * @param servicePointLogicId
     * @return
     * @throws QException
     */
    public CfmResult startUserServicePointSession(Integer branchId, Integer servicePointLogicId) throws QException;

    /**
     * End Service Point Session
     *
     * @param branchId
     * @param logicServicePointId
     * @return
     * @throws QException
     */
    public CfmResult endUserServicePointSession(Integer branchId, Integer logicServicePointId) throws QException;

    /**
     * Set work profile to action user
     *
     * @param branchId
     * @param userName
     * @param workProfileOrigId
     * @return
     * @throws QException
     */
    public CfmResult setWorkProfile(Integer branchId, String userName, Integer workProfileOrigId) throws QException;

    /**
     * Set work profile for another user
     *
     * @param branchId
     * @param userName
     * @param workProfileOrigId
     * @return
     * @throws QException
     */
    public CfmResult setWorkProfileForOtherUser(Integer branchId, String userName, Integer workProfileOrigId) throws QException;

    /**
     * End visit assign
     *
     * @param branchId
     * @param logicServicePointId
     * @return
     * @throws QException
     */
    public CfmResult endStoreNext(Integer branchId, Integer logicServicePointId) throws QException;

    /**
     * Add a generic staff event.
     *
     * @param branchId
     * @param userName
     * @param eventName
     * @param parameters
     * @return
     * @throws QException
     */
    public CfmResult addGenericStaffEvent(Integer branchId, String userName, String eventName, Map<String, String> parameters) throws QException;

    /**
     * Clear work profile on user
     *
     * @param branchId
     * @param userName
     * @return
     * @throws QException
     */
    public CfmResult clearWorkProfile(Integer branchId, String userName) throws QException;
}
