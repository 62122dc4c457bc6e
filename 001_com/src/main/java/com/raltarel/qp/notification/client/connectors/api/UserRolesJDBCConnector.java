package com.raltarel.qp.notification.client.connectors.api;

import com.raltarel.qp.notification.integration.sms.domain.Role;
import com.raltarel.qp.notification.integration.sms.domain.User;
import com.raltarel.qp.notification.integration.sms.domain.UserRole;

import java.util.List;

/**
 * Lists users and roles, and the role assignments of the users selected for a single branch ID.
 */
public interface UserRolesJDBCConnector {

	public List<User> getUsers() throws Exception ;
	public List<Role> getRoles() throws Exception ;
	public List<UserRole> getUserRoles(Integer branchId) throws Exception ;

}
