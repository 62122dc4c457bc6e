/*
 * Implements the role REST resource through RoleManager. Create, list and delete pass straight
 * through to the manager. Reads convert the stored RoleDTO to a SimpleRole with
 * RoleManagerBean.getSimpleRole. Updates load the stored role, copy name and description, re-tick
 * its modules from the given list, save it, and then read the role again so the reply matches what
 * was stored.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.aaa.RoleManager;
import com.raltarel.qp.core.aaa.RoleManagerBean;
import com.raltarel.qp.core.aaa.dto.SimpleRole;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.ApplicationModuleDTO;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.SystemApplicationDTO;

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
		// Returns the roles RoleManager gives for the current user.
		return roleManager.getSimpleRolesForCurrentUser();
	}

	@Override
	public SimpleRole getRole(Integer roleId) throws QException {
		// Both getRole and updateRole use this conversion, so they return the same shape.
		return RoleManagerBean.getSimpleRole(roleManager.getRole(roleId));
	}

	@Override
	public SimpleRole updateRole(Integer roleId, SimpleRole role) throws QException {
		// The role as it is stored, with the applications the current user may see; a module is
		// ticked when the given role names it or its application.
		RoleDTO roleDTO = roleManager.getRole(roleId);
		roleDTO.setName(role.getName());
		roleDTO.setDescription(role.getDescription());
		for (SystemApplicationDTO application : roleDTO.getApplications()) {
			for (ApplicationModuleDTO module : application.getModules()) {
				// For example, with role modules [12, 3], module 12 is ticked wherever it appears,
				// and every module of application 3 is ticked; all other modules are unticked, so
				// the list replaces the previous selection rather than adding to it.
				module.setChecked(role.getModules().contains(module.getId()) || role.getModules().contains(application.getId()));
			}
		}
		roleManager.updateRole(roleDTO);
		// Reads the role again through getRole instead of converting roleDTO, so the caller sees
		// the stored state after updateRole.
		return getRole(roleId);
	}

	@Override
	public void deleteRole(Integer roleId) throws QException {
		roleManager.deleteRole(roleId);
	}

	@Override
	public void getModules(String search) {
		
	}

}
