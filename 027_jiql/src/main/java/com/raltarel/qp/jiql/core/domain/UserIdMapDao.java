/*
 * Resolves a user name to its Integer user id, creating one when missing.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

public interface UserIdMapDao extends Dao<UserIdMapJpa> {
    public Integer getUserIdForUserName(String userName) throws QException;
}
