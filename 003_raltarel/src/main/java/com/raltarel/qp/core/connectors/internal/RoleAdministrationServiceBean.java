package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.aaa.RoleManager;
import com.raltarel.qp.core.aaa.dto.SimpleRole;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(RoleAdministrationService.class)
public class RoleAdministrationServiceBean implements RoleAdministrationService {

	@EJB
	RoleManager roleManager;
	
	
	@Override
	public SimpleRole createRole(SimpleRole role) throws QException {
		role = roleManager.saveRole(role);
		return role;
	}

	@Override
	public List<SimpleRole> getRoles(String search) throws QException {
		List<SimpleRole> roles = roleManager.getSimpleRolesForCurrentUser();
		return roles;
	}

	@Override
	public SimpleRole getRole(Integer roleId) throws QException {
		return null;
	}

	@Override
	public SimpleRole updateRole(Integer roleId, SimpleRole role) throws QException {
		return null;
	}

	@Override
	public void deleteRole(Integer roleId) throws QException {
		
	}

	@Override
	public void getModules(String search) {
		
	}

}
