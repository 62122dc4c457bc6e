/*
 * Declares account and user lookups by user name, numeric id, login code or no argument, together
 * with user updates, deletions, per-branch user lists, branch ids for a user and the list of all
 * user ids.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.QPUserJpa;

import java.util.List;

public interface UserManager {

    public Account getAccount() throws QException;

    public Account getAccount(String userName) throws QException;

    User getUser(String userName) throws QException;

    Integer getUserIdForUserName(String userName) throws QException;

    boolean updateUser(QPUserJpa user) throws QException;

    /**
     * Deprecated; the user-name overload below is the other way to delete a user.
     */
    @Deprecated
    void deleteUser(Integer userId) throws QException;

    void deleteUser(String userName) throws QException;

    List<QPUserJpa> getUsers(Integer branchId) throws QException;

    List<Integer> getBranchIdsForUser(String userName) throws QException;

    public User getUser() throws QException;

    public User getUser(Integer userId) throws QException;

    /**
     * Returns an Account, not a User, and declares no checked exception, unlike the other lookups.
     */
    public Account getUserForLoginCode(String userLoginCode);

    List<Integer> getAllUserIds() throws QException;
}
