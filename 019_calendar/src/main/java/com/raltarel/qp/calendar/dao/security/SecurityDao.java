/*
 * Declares user role storage: creating, checking, listing and deleting role rows, and mapping
 * between users and the role names they hold. Roles are tied to users by username, while some
 * methods take a user id.
 */
package com.raltarel.qp.calendar.dao.security;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.User;
import com.raltarel.qp.calendar.model.UserRole;

import java.util.List;
import java.util.Map;

public interface SecurityDao {

	 UserRole createUserRole(UserRole ur) throws CalException;

	 boolean roleExists(String rolename);

	 List<String> getRoles();
	
	 /**
	  * userId identifies a user; the role rows of that user's username are returned.
	  */
	 List<UserRole> getRolesOfUser(Long userId);

	 void deleteUserRole(UserRole ur) throws CalException;

	 List<String> getRolesForUser(Long userId, Map<String, List<String>> params) throws CalException;

	 List<User> getUsersHavingRole(String roleName, Map<String, List<String>> params) throws CalException;
 
}
