package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Variable;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface UserServiceTransformer {
    List<WorkProfile> getWorkProfiles(Integer branchId) throws QException;

    List<WorkProfile> getWorkProfilesForBranchAndQueue(Integer branchId, Integer queueId) throws QException;    
    
    WorkProfile getWorkProfile(Integer branchId, String userName) throws QException;

    UserStatus setUserSessionParameter(Integer branchId, String userName, Variable variableValue) throws QException;

    List<User> getUsersOnServicePoint(Integer branchId, Integer servicePointId) throws QException;
    
    List<TinyUserStatus> getUsersWithWorkProfile(Integer branchId,Integer workProfileId) throws QException;
    
    /**
     * Takes no arguments, so the account comes from the implementation's own call context.
     */
    Account getCurrentAccount() throws QException;
    
    User getCurrentUser() throws QException;

    List<User> getUsers(Integer branchId, String onlyServicePoints) throws QException;
    
    /**
     * Takes only a branch id and looks at every service point valid for a user pool transfer.
     */
    List<User> getUserLoggedInToServicePointValidForUserPoolTransfer(Integer branchId) throws QException;
    
    Map<String, Serializable> getUserSessionVariables(Integer branchId, String userName) throws QException;
    
    User getUser(String userName) throws QException;
    
    /**
     * login is overloaded: this form takes a login code, the other a user name and password. Both
     * also take an application and a branch id and return Object, so callers must check the result
     * type.
     */
    Object login(String loginCode, String application, Integer branchId) throws QException;
    
    Object login(String userName, String password, String application, Integer branchId) throws QException;    
    
	UserStatus getUserStatus() throws QException;
    
    Account getAccount(String accountName) throws QException;
}
