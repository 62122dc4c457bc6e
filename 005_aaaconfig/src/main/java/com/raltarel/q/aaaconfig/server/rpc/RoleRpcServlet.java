/*
 * Serves GWT RPC calls at /aaaconfig/roles to list, fetch, save and delete roles, list system
 * applications and list users assigned to a role. Each call delegates to the injected RoleManager.
 * A role travels as a tree of applications, modules and permissions, which mirrored private
 * methods convert level by level between DTO and UI form. Trees going to the client are sorted at
 * every level. Manager failures are mapped to client message keys, some chosen by the specific
 * QExceptionCode.
 */
package com.raltarel.q.aaaconfig.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.aaaconfig.client.rpc.RoleRpc;
import com.raltarel.q.aaaconfig.shared.domain.ApplicationModuleUI;
import com.raltarel.q.aaaconfig.shared.domain.PermissionUI;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.SystemApplicationUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.aaa.RoleManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.usermgmt.api.ApplicationModuleDTO;
import com.raltarel.qp.usermgmt.api.PermissionDTO;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.SystemApplicationDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "roleController", urlPatterns="/aaaconfig/roles")
public class RoleRpcServlet extends RemoteServiceServlet implements RoleRpc {
	private final static long serialVersionUID = 3724427700000569780L;

	private static final Logger log = LoggerFactory.getLogger(RoleRpcServlet.class);

	/**
	 * Set by the container through setRoleManager before any RPC method runs.
	 */
	private RoleManager roleManager;

	@Override
	public List<RoleUI> getRoles() throws QGwtException {
		try {
			List<RoleDTO> roles = roleManager.getRolesForCurrentUser();
			List<RoleUI> uis = new ArrayList<>();
			for (RoleDTO dto : roles) {
				RoleUI ui = roleTransformDtoToUi(dto);
				uis.add(ui);
			}
			// Sorts by RoleUI's natural ordering; conversion and sorting happen inside the try, so
			// a failure there falls to the general error key.
			Collections.sort(uis);
			return uis;
		} catch (QException error) {
			log.error(error.getMessage());
			throw new QGwtException("some.error.key", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}
	
	@Override
	public List<RoleUI> getCurrentUserRoles() throws QGwtException {
		try {
			List<RoleDTO> roles = roleManager.getRoleListForCurrentUser();
			List<RoleUI> uis = new ArrayList<>();
			for (RoleDTO dto : roles) {
				RoleUI ui = roleTransformDtoToUi(dto);
				uis.add(ui);
			}
			Collections.sort(uis);
			return uis;
		} catch (QException error) {
			log.error(error.getMessage());
			throw new QGwtException("some.error.key", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	@Override
	public RoleUI saveRole(RoleUI role) throws QGwtException {
		// Only null is rejected; an empty name passes on to the manager.
		if(role.getName() == null) {
			throw new QGwtException("role.save.failure.noname", -1);
		}
		try {
			RoleDTO roleToSave = roleTransformUiToDto(role);

			// A null id marks a new role: the manager's result is converted and returned so the
			// client gets the stored role with its id; otherwise updateRole runs and the client's
			// own object is returned unchanged.
			if (role.getId() == null) {
				RoleDTO result = roleManager.saveRole(roleToSave);
				role = roleTransformDtoToUi(result);
				return role;
			}

			roleManager.updateRole(roleToSave);
			return role;
		} catch (QException error) {
			// Save failures are logged at info level, then mapped by code.
			log.info(error.getMessage());
			// E2002 maps to the exists key and E1099 to the no-applications key; a null or other
			// code falls to the generic save failure.
			if(error.getQExceptionCode() != null && error.getQExceptionCode().equals(QExceptionCode.E2002)) {
				throw new QGwtException("role.save.failure.exists", error.getErrorCode());
			}
			if(error.getQExceptionCode() != null && error.getQExceptionCode().equals(QExceptionCode.E1099)) {
				throw new QGwtException("role.save.failure.no.applications", error.getErrorCode());
			}
			else {
				throw new QGwtException("role.save.failure", error.getErrorCode());
			}
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	@Override
	public void deleteRole(Integer roleId) throws QGwtException {
		try {
			roleManager.deleteRole(roleId);
		} catch (QException error) {
			// E1098 maps to the in-use key, anything else to the generic delete failure; this path
			// does not log.
			if(error.getQExceptionCode() != null && error.getQExceptionCode().equals(QExceptionCode.E1098))
				throw new QGwtException("role.delete.failure.inUse", error.getErrorCode());
			else
				throw new QGwtException("role.delete.failure", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	@Override
	public RoleUI getRole(Integer roleId) throws QGwtException {
		try {
			RoleDTO foundRole = roleManager.getRole(roleId);
			return roleTransformDtoToUi(foundRole);
		} catch (QException error) {
			throw new QGwtException("role.get.failure", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	/**
	 * Applications with null or empty module lists are left out, so the client sees only
	 * applications that have modules; the result is sorted at all three levels.
	 */
	protected RoleUI roleTransformDtoToUi(RoleDTO dto) {
		RoleUI ui = new RoleUI();
		ui.setId(dto.getId());
		ui.setName(dto.getName());
		ui.setDescription(dto.getDescription());
		List<SystemApplicationUI> applications = new ArrayList<>();
		if (dto.getApplications() != null) {

			for (SystemApplicationDTO applicationDTO : dto.getApplications()) {
				if(applicationDTO.getModules() != null && applicationDTO.getModules().size() > 0) {
					applications.add(applicationTransformDtoToUi(applicationDTO));
				}
			}
		}
		sort(applications);
		ui.setPermissions(applications);
		ui.setUsers(dto.getUsers());
		return ui;
	}


	/**
	 * Unlike the reverse direction, no application is filtered out; null permissions give an empty
	 * application list.
	 */
	protected RoleDTO roleTransformUiToDto(RoleUI ui) {
		RoleDTO dto = new RoleDTO();
		dto.setId(ui.getId());
		dto.setName(ui.getName());
		dto.setDescription(ui.getDescription());
		List<SystemApplicationDTO> applications = new ArrayList<>();
		if(ui.getPermissions() != null) {
			for (SystemApplicationUI applicationUi : ui.getPermissions()) {
				applications.add(applicationTransformUiToDto(applicationUi));
			}
		}
		dto.setApplications(applications);
		return dto;
	}

	@Override
	public List<SystemApplicationUI> getApplications() throws QGwtException {
		try {
			List<SystemApplicationDTO> applicationDTOs = roleManager.getSystemApplicationsForCurrentUser();
			List<SystemApplicationUI> applications = new ArrayList<>(); 
			for(SystemApplicationDTO applicationDTO : applicationDTOs) {
				applications.add(applicationTransformDtoToUi(applicationDTO));
			}
			sort(applications);
			return applications;
		} catch (QException e) {
			// Only QException is caught; other exceptions propagate unchanged.
			log.error(e.getMessage());
			throw new QGwtException("some.error.key", e.getErrorCode());
		}

	}
	/**
	 * Copies id, view index and enabled flag, then converts each module; null modules become an
	 * empty list, which sort then iterates.
	 */
	private SystemApplicationUI applicationTransformDtoToUi(SystemApplicationDTO applicationDTO) {
		SystemApplicationUI application = new SystemApplicationUI();
		application.setId(applicationDTO.getId());
		application.setViewIndex(applicationDTO.getViewIndex());
		application.setEnabled(applicationDTO.getEnabled());
		List<ApplicationModuleUI> modules = new ArrayList<>();
		// Guarding against null means every converted application carries a module list, even when
		// the DTO has none.
		if(applicationDTO.getModules() != null) {
			for(ApplicationModuleDTO moduleDTO : applicationDTO.getModules()) {
				modules.add(moduleTransformDtoToUi(moduleDTO));
			}
		}
		application.setApplicationModules(modules);
		return application;
	}

	private SystemApplicationDTO applicationTransformUiToDto(SystemApplicationUI applicationUI) {
		SystemApplicationDTO application = new SystemApplicationDTO();
		application.setId(applicationUI.getId());
		application.setViewIndex(applicationUI.getViewIndex());
		application.setEnabled(applicationUI.getEnabled());
		List<ApplicationModuleDTO> modules = new ArrayList<>();
		if(applicationUI.getApplicationModules() != null) {
			for(ApplicationModuleUI moduleUI : applicationUI.getApplicationModules()) {
				modules.add(moduleTransformUiToDto(moduleUI));
			}
		}
		application.setModules(modules);

		return application;
	}


	/**
	 * Null permissions become an empty list, so sort always has a permission list to order.
	 */
	private ApplicationModuleUI moduleTransformDtoToUi(ApplicationModuleDTO moduleDTO) {
		ApplicationModuleUI module = new ApplicationModuleUI();
		module.setId(moduleDTO.getId());
		module.setViewIndex(moduleDTO.getViewIndex());
		List<PermissionUI> permissions = new ArrayList<>();
		if(moduleDTO.getPermissions() != null) {
			for(PermissionDTO permissionDTO : moduleDTO.getPermissions()) {
				permissions.add(permissionTransformDtoToUi(permissionDTO));
			}
		}
		module.setPermissions(permissions);
		module.setChecked(moduleDTO.getChecked());
		return module;
	}

	/**
	 * Mirrors moduleTransformDtoToUi, copying checked state, id, view index and each permission.
	 */
	private ApplicationModuleDTO moduleTransformUiToDto(ApplicationModuleUI moduleUI) {
		ApplicationModuleDTO module = new ApplicationModuleDTO();
		module.setChecked(moduleUI.getChecked());
		module.setId(moduleUI.getId());
		module.setViewIndex(moduleUI.getViewIndex());
		List<PermissionDTO> permissions = new ArrayList<>();
		if(moduleUI.getPermissions() != null) {
			for(PermissionUI permissionUI : moduleUI.getPermissions()) {
				permissions.add(permissionTransformUiToDto(permissionUI));
			}
		}
		module.setPermissions(permissions);
		return module;
	}

	private PermissionUI permissionTransformDtoToUi(PermissionDTO permissionDTO) {
		PermissionUI permission = new PermissionUI();
		permission.setId(permissionDTO.getId());
		permission.setLevel(permissionDTO.getLevel());
		permission.setChecked(permissionDTO.getChecked());
		return permission;
	}

	private PermissionDTO permissionTransformUiToDto(PermissionUI permissionUI) {
		PermissionDTO permission = new PermissionDTO();
		permission.setId(permissionUI.getId());
		permission.setLevel(permissionUI.getLevel());
		permission.setChecked(permissionUI.getChecked());
		return permission;
	}



	/**
	 * Sorts in place by each UI type's natural ordering: applications, then each application's
	 * modules, then each module's permissions.
	 */
	private void sort(List<SystemApplicationUI> applications) {
		Collections.sort(applications);
		for(SystemApplicationUI application : applications) {
			Collections.sort(application.getApplicationModules());
			for(ApplicationModuleUI module : application.getApplicationModules()) {
				Collections.sort(module.getPermissions());
			}
		}
	}

	@EJB
	public void setRoleManager(RoleManager roleManager) {
		this.roleManager = roleManager;
	}

	@Override
	public List<String> getUsers(Integer selectedRoleId) throws QGwtException {
		// A role with no id has no assigned users yet, so an empty list is returned without
		// calling the manager.
		if(selectedRoleId == null) {
			log.info("Role has not been saved. No users are assigned");
				return new ArrayList<>();
		}
		List<String> users = null;
		try {
			users = roleManager.getUsers(selectedRoleId);
		} catch (QException qe) {
			// The log names the role id; the client gets the manager's error code.
			log.error("Could not retreive the users assigned to the roleId: "+ selectedRoleId);
			throw new QGwtException("role.users.get.failure", qe.getErrorCode());
		}
		return users;
		
	}

}
