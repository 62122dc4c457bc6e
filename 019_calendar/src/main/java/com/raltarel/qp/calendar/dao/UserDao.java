/*
 * Declares User persistence: an existence check, lookup by username, and fetching a user's stored
 * password by id.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.User;

public interface UserDao extends Dao<User> {
    boolean userExists(String username);

	User findByUsername(String username) throws CalException;

	String getCurrentPassword(Long userId) throws CalException;

}
