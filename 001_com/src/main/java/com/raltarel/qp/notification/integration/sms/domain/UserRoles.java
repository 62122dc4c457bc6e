/*
 * Ties a role id and name within one branch to a list of users; the fields are set only by the
 * public constructor and exposed through getters.
 */
package com.raltarel.qp.notification.integration.sms.domain;

import java.util.List;

public class UserRoles {

    private Integer roleId = null;
    private String roleName = null;
    private Integer branchId = null;
    private  List<User> users = null;
    
	private UserRoles() {
		
	}
    
    public Integer getRoleId() {
		return roleId;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public String getRoleName() {
		return roleName;
	}

	public List<User> getUsers() {
		return users;
	}

	/**
	 * Hashes on roleId alone; a null roleId hashes to 31.
	 */
	@Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime
            * result
            + ((roleId == null) ? 0 : roleId.hashCode());
        return result;
    }

	/**
	 * Arguments come as branchId, roleId, roleName, then users, unlike the field order; the users
	 * list is kept by reference.
	 */
	public UserRoles(Integer branchId, Integer roleId, String roleName, List<User> _users) {
		this.roleId = roleId;
		this.roleName = roleName;
		this.branchId = branchId;
		this.users = _users;
	}

    
}
