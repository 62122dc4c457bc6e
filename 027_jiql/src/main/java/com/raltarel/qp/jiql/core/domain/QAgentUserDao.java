/*
 * Read operations on QPUserJpa by user name, login id and branch, plus listings of branch ids and
 * user ids.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface QAgentUserDao extends Dao<QPUserJpa> {
    QPUserJpa findByUserName(String userName) throws QException;
    QPUserJpa findUserAndFetchBranchAndPermissions(String userName) throws QException;
    List<Integer> getBranchIds(String userName) throws QException;
    /**
     * This is the only method here that declares no QException, so a lookup failure cannot reach
     * callers as a checked exception.
     */
    QPUserJpa getUserForLoginId(String loginId);
    List<QPUserJpa> getUsersForBranch(Integer branchId) throws QException;
    List<Integer> getAllUserIds() throws QException;
}
