/*
 * Manages user roles: listing, creating, updating and deleting them, and mapping between role
 * entities and the role, application and module DTOs used by callers. Reads and writes go through
 * the role cache bean, and module and application lookups go through the two DAOs. Which roles and
 * applications a user may see is decided by privilege levels, where a lower number means more
 * privilege; each role and application takes the lowest level among its modules. Updates and
 * deletes first snapshot the affected users and then send user update messages with that earlier
 * state. They also keep the LDAP group mapping for the role in step.
 */
package com.raltarel.qp.core.aaa;

import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.InternalUserMessageDTO;
import com.raltarel.qp.core.aaa.dto.SimpleRole;
import com.raltarel.qp.core.aaa.util.InternalMessagesUtil;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationDao;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleDao;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.DefaultApplicationModule;
import com.raltarel.qp.core.domain.aaa.Permission;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.usermgmt.api.ApplicationModuleDTO;
import com.raltarel.qp.usermgmt.api.PermissionDTO;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.SystemApplicationDTO;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.NonUniqueResultException;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class RoleManagerBean implements RoleManager {
	/**
	 * Source of every role read and write in this bean, both cached lookups by id or name and
	 * save, update and delete.
	 */
	private RoleCacheManagerBean roleCacheManagerBean;
	private UserDao userDao;
	private ApplicationDao applicationDao;
	private ApplicationModuleDao applicationModuleDao;
	private UserManager userManager;
	private LdapGroupManager ldapManager;
	private MessageSender messageSender;
	private static final Logger log = LoggerFactory.getLogger(RoleManagerBean.class);

	/**
	 * Keeps only the cached roles the current user outranks, then attaches the full application
	 * tree (virtual applications included) with the role's own modules marked checked.
	 */
	@Override
	public List<RoleDTO> getRolesForCurrentUser() throws QException {
		List<RoleJpa> roles = roleCacheManagerBean.getCachedRoles();
		roles = filterRolesForUser(roles);
		return transformRoleList(roles, true);
	}
	
	/**
	 * Builds the full DTOs first because the simple form is derived from their checked modules;
	 * each simple role's module set holds application ids, not module ids.
	 */
	@Override
	public List<SimpleRole> getSimpleRolesForCurrentUser() throws QException {
		List<RoleDTO> transformedRoles = getRolesForCurrentUser();
		return getSimpleRoles(transformedRoles);
	}

	/**
	 * Same privilege filter as getRolesForCurrentUser, but without dependencies, so each DTO
	 * carries only id, name and description.
	 */
	@Override
	public List<RoleDTO> getRoleListForCurrentUser() throws QException {
		List<RoleJpa> roles = roleCacheManagerBean.getCachedRoles();
		roles = filterRolesForUser(roles);
		return transformRoleList(roles, false);
	}

	/**
	 * Not filtered by privilege; each role gets the application tree without virtual applications.
	 */
	@Override
	public List<RoleDTO> getRoles() throws QException {
		List<RoleJpa> roles = roleCacheManagerBean.getCachedRoles();
		return transformRoleListNoVirtualApps(roles, true);
	}

	/**
	 * Checks run before any write: first name uniqueness against the cache, then at least one
	 * selected module. Only then is the DTO converted and saved, and the generated id is written
	 * back onto the caller's DTO, which is what gets returned.
	 */
	@Override
	public RoleDTO saveRole(RoleDTO newRole) throws QException {
		// Check to see if role name is available and throw exception if taken
		if (roleExists(newRole.getName())) {
			throw QExceptionUtil.createQException(new NonUniqueResultException());
		}

		Boolean hasAccessRights = checkIfRoleHasAccessRights(newRole);
		if (!hasAccessRights) {
			QException exception = new QException(QExceptionCode.E1099);
			throw exception;
		}
		RoleJpa roleToPersist = transformRole(newRole);
		RoleJpa persistedRole = roleCacheManagerBean.saveRole(roleToPersist);
		newRole.setId(persistedRole.getId());

		return newRole;
	}

	/**
	 * The applications tree takes precedence: when it is present the flat module list is ignored,
	 * and the method returns true at the first checked module. In the flat list any entry counts,
	 * whatever its checked flag.
	 */
	@Override
	public Boolean checkIfRoleHasAccessRights(RoleDTO roleToSave) {
		if (roleToSave.getApplications() != null) {
			for (SystemApplicationDTO application : roleToSave.getApplications()) {
				for (ApplicationModuleDTO module : application.getModules()) {
					if (module.getChecked()) {
						return true;
					}
				}
			}
		} else {
			if (roleToSave.getApplicationModules() != null && roleToSave.getApplicationModules().size() > 0) {
				return true;
			}

		}
		return false;
	}
	
	/**
	 * Any module name counts here without being resolved, whereas transformRole(SimpleRole) later
	 * drops names that findById does not find.
	 */
	public Boolean checkIfRoleHasAccessRights(SimpleRole roleToSave) {
		if (roleToSave.getModules() != null && roleToSave.getModules().size()>0) {
			return true;
		}
		return false;
	}

	@Override
	public void deleteRole(Integer roleId) throws QException {
		RoleJpa roleToDelete = roleCacheManagerBean.getRole(roleId);

		if (log.isDebugEnabled()) {
			log.debug("Deleting role " + roleToDelete.getName());
		}

		Set<SystemUserJpa> usersToUpdate = roleToDelete.getUsers();
		Set<SystemUserJpa> cloneOfUserSet = new HashSet<SystemUserJpa>();
		// Captured before any change so the update messages can carry each user's state from
		// before the role was removed.
		Map<Integer, InternalUserMessageDTO> userMapBefore = InternalMessagesUtil
				.getInternalUserMap(usersToUpdate);

		// Remove the role from users and modify last updated time stamp
		Calendar now = Calendar.getInstance();
		Iterator<SystemUserJpa> userJpaIterator = usersToUpdate.iterator();
		while (userJpaIterator.hasNext()) {
			SystemUserJpa user = userJpaIterator.next();
			// Removing through the iterator avoids a ConcurrentModificationException. Each user is
			// kept in the clone because the original set ends up empty and would send no events.
			userJpaIterator.remove();
			user.getRoles().remove(roleToDelete);
			user.setSavedDate(now);
			cloneOfUserSet.add(user);
			if (log.isDebugEnabled()) {
				log.debug("Role removed from user " + user.getUsername());
			}
		}

		// Remove role
		roleCacheManagerBean.updateRole(roleToDelete);
		roleCacheManagerBean.deleteRole(roleId);

		// Remove mapping to any LDAP group for role
		ldapManager.deleteRoleLdapGroupMapping(roleId);

		// Send users updated event with cloned user set before deletion
		sendUserUpdateEvents(cloneOfUserSet, null, userMapBefore);

	}

	@Override
	public RoleDTO updateRole(RoleDTO role) throws QException {

		RoleJpa roleToUpdate = roleCacheManagerBean.getRole(role.getId());

		Set<SystemUserJpa> usersToUpdate = roleToUpdate.getUsers();
		// Snapshot taken before updateRoleJpa changes anything, so the messages can compare old
		// and new user state.
		Map<Integer, InternalUserMessageDTO> userDTOsBeforeUpdate = InternalMessagesUtil
				.getInternalUserMap(usersToUpdate);

		String currentName = roleToUpdate.getName();
		String newName = role.getName();

		// Uniqueness is checked only when the name changes, so saving a role under its own name
		// does not collide with itself.
		if (!currentName.equals(newName)) {
			boolean roleExists = roleExists(newName);
			if (roleExists) {
				throw QExceptionUtil.createQException(new NonUniqueResultException());
			}
		}
		Boolean hasAccessRights = checkIfRoleHasAccessRights(role);
		if (!hasAccessRights) {
			QException exception = new QException(QExceptionCode.E1099);
			throw exception;
		}
		// Changes the loaded entity in place: name, description, modules, and permissions set to
		// an empty list.
		updateRoleJpa(role, roleToUpdate);

		updateUserTimestamps(usersToUpdate);

		// Update role
		RoleJpa updatedRole = roleCacheManagerBean.updateRole(roleToUpdate);

		// Send user update event for each user affected
		sendUserUpdateEvents(usersToUpdate, updatedRole, userDTOsBeforeUpdate);

		// Update role mapping to any LDAP group for role
		ldapManager.updateRoleLdapGroupMapping(role.getId());

		// The returned DTO has only id, name and description; no application tree is attached.
		RoleDTO transformedRole = transformRole(updatedRole);

		return transformedRole;
	}

	/**
	 * Does nothing for a null set; every user gets the same Calendar instance.
	 */
	private void updateUserTimestamps(Set<SystemUserJpa> usersToUpdate) {
		if (usersToUpdate != null) {
			// Look through affected users and modify last updated time stamp
			Calendar now = Calendar.getInstance();

			for (SystemUserJpa user : usersToUpdate) {
				user.setSavedDate(now);
			}
		}

	}

	/**
	 * When a role is given, the users' role sets are rebuilt first so the messages reflect the
	 * updated role.
	 */
	private void sendUserUpdateEvents(Set<SystemUserJpa> updatedUsers, RoleJpa updatedRole,
			Map<Integer, InternalUserMessageDTO> userMapBefore) throws QException {
		if (updatedRole != null) {
			updateUsersWithNewRole(updatedUsers, updatedRole);
		}
		// Send users updated event together with the user state captured before the change
		InternalMessagesUtil.sendUserUpdateMessages(messageSender, updatedUsers, userMapBefore);
	}

	/**
	 * Matches roles by id rather than by object identity, so an older instance with the same id is
	 * swapped for updatedRole. Each user gets a new set in place of the old one.
	 */
	private void updateUsersWithNewRole(Set<SystemUserJpa> users, RoleJpa updatedRole) {
		for (SystemUserJpa user : users) {

			Set<RoleJpa> roles = new HashSet<RoleJpa>(user.getRoles().size());

			for (RoleJpa role : user.getRoles()) {
				if (role.getId().equals(updatedRole.getId())) {
					roles.add(updatedRole);
				} else {
					roles.add(role);
				}
			}
			user.setRoles(roles);
		}

	}

	/**
	 * The application tree is limited to what the current user may see, and the role's assigned
	 * modules are then marked checked within it.
	 */
	@Override
	public RoleDTO getRole(Integer roleId) throws QException {
		RoleJpa foundRole = null;
		foundRole = roleCacheManagerBean.getRole(roleId);
		RoleDTO transformedRole = transformRole(foundRole);
		transformedRole.setApplications(getSystemApplicationsForCurrentUser());
		List<ApplicationModule> assignedModules = foundRole.getAssignedModules();
		if (assignedModules != null) {
			for (ApplicationModule module : assignedModules) {
				transformedRole.checkModule(module.getId());
			}
		}
		return transformedRole;

	}

	/**
	 * Returns an empty list when the role is not found or has no users.
	 */
	@Override
	public List<String> getUsers(Integer roleId) throws QException {
		RoleJpa foundRole = null;

		List<String> usernames = new ArrayList<String>();
		foundRole = roleCacheManagerBean.getRole(roleId);
		if (foundRole != null && foundRole.getUsers() != null) {
			for (SystemUserJpa user : foundRole.getUsers()) {
				usernames.add(user.getUsername());
			}

		}
		return usernames;

	}

	/**
	 * Lists every module, whether or not it belongs to an application, each unchecked and with no
	 * permissions.
	 */
	@Override
	public List<ApplicationModuleDTO> getModules() throws QException {
		List<ApplicationModuleDTO> applicationModules = new ArrayList<ApplicationModuleDTO>();
		for (ApplicationModuleJpa applicationModule : applicationModuleDao.getAll()) {
			ApplicationModuleDTO applicationModuleDTO = transformModule(applicationModule);
			applicationModules.add(applicationModuleDTO);
		}
		return applicationModules;
	}
	
	
	/**
	 * Checks run in the same order as the RoleDTO overload. The result is built from the saved
	 * entity through transformRole(RoleJpa), which attaches no applications, so the returned
	 * simple role has an empty module set.
	 */
	@Override
	public SimpleRole saveRole(SimpleRole newRole) throws QException {
		if (roleExists(newRole.getName())) {
			throw QExceptionUtil.createQException(new NonUniqueResultException());
		}

		Boolean hasAccessRights = checkIfRoleHasAccessRights(newRole);
		if (!hasAccessRights) {
			QException exception = new QException(QExceptionCode.E1099);
			throw exception;
		}
		RoleJpa roleToPersist = transformRole(newRole);
		RoleJpa persistedRole = roleCacheManagerBean.saveRole(roleToPersist);
		return getSimpleRole(transformRole(persistedRole));
	}

	/**
	 * Example: a user at level 5 sees a role at level 10 (10 > 5) but not roles at level 5 or 3.
	 * Roles with no modules sit at 20 and are visible to any user below 20.
	 */
	protected List<RoleJpa> filterRolesForUser(List<RoleJpa> roles) throws QException {
		// Filter role list according to privilege level
		// A role can be viewed if its privilege level is higher than the
		// current user's
		Account currentUser = userManager.getAccount();
		Integer currentUserPrivilegeLevel = calculateAccountPrivilegeLevel(currentUser);
		List<RoleJpa> filteredRoles = new ArrayList<RoleJpa>(roles.size());

		for (RoleJpa role : roles) {
			if (calculateRolePrivilegeLevel(role) > currentUserPrivilegeLevel) {
				filteredRoles.add(role);
			}
		}
		return filteredRoles;
	}

	protected List<RoleDTO> transformRoleListNoVirtualApps(List<RoleJpa> roles, boolean addDependencies)
			throws QException {
		return doTransformRoleList(roles, addDependencies, false);
	}

	protected List<RoleDTO> transformRoleList(List<RoleJpa> roles, boolean addDependencies) throws QException {
		return doTransformRoleList(roles, addDependencies, true);
	}

	/**
	 * addVirtualApplications is passed through to getRoleDTO, where it only matters when
	 * addDependencies is true.
	 */
	private List<RoleDTO> doTransformRoleList(List<RoleJpa> roles, boolean addDependencies,
			boolean addVirtualApplications) throws QException {
		List<RoleDTO> transformedRoles = new ArrayList<RoleDTO>();
		for (RoleJpa role : roles) {
			RoleDTO transformedRole = getRoleDTO(role, addDependencies, addVirtualApplications);
			transformedRoles.add(transformedRole);
		}
		return transformedRoles;
	}

	/**
	 * Each role gets its own newly built application list from getSystemApplications, so the
	 * checked marks from one role do not leak into another.
	 */
	protected RoleDTO getRoleDTO(RoleJpa role, boolean addDependencies, boolean addVirtualApplications)
			throws QException {
		RoleDTO transformedRole = transformRole(role);
		if (addDependencies) {
			transformedRole.setApplications(getSystemApplications(addVirtualApplications));
			List<ApplicationModule> assignedModules = role.getAssignedModules();
			if (assignedModules != null) {
				for (ApplicationModule module : assignedModules) {
					transformedRole.checkModule(module.getId());
				}
			}
		}
		return transformedRole;
	}

	/**
	 * Private method to calculate the current user's privilege level. The
	 * privilege level is the same as the highest privilege level of the roles
	 * assigned to the user.
	 * 
	 * @param currentUser
	 *            the current logged in user
	 * @return the Integer value of the users privilege level
	 * @throws QException
	 *             e
	 */
	private Integer calculateAccountPrivilegeLevel(Account currentUser) throws QException {
		// The super admin is hard coded to the highest possible value
		if (currentUser.getUserName().equals("superadmin")) {
			// Level 1 outranks any role level computed below.
			return 1;
		}
		// Starts at 20 and takes the minimum over the user's roles; role names missing from the
		// cache are skipped. Example: roles at 8 and 3 give 3, and a user with no cached roles
		// stays at 20.
		Integer privilegeLevel = 20;
		for (String roleName : currentUser.getRoles()) {
			RoleJpa role = roleCacheManagerBean.getCachedRole(roleName);
			if (role != null) {
				privilegeLevel = Math.min(privilegeLevel, calculateRolePrivilegeLevel(role));
			}
		}
		return privilegeLevel;
	}

	/**
	 * Private method to calculate the role's privilege level. The privilege
	 * level is the same as the highest privilege level of the modules assigned
	 * to the role.
	 * 
	 * @param role
	 *            the current role to calculate for
	 * @return the Integer value of the role's privilege level
	 */
	private Integer calculateRolePrivilegeLevel(RoleJpa role) {
		// For a role with no modules, the default privilege level is 20
		Integer privilegeLevel = 20;
		// Example: modules at levels 12 and 4 give min(20,12)=12, then min(12,4)=4.
		for (ApplicationModule module : role.getAssignedModules()) {
			privilegeLevel = Math.min(privilegeLevel, module.getPrivilegeLevel());
		}
		return privilegeLevel;
	}

	/**
	 * Module DTOs are resolved to entities by id through the DAO, with the same
	 * tree-over-flat-list precedence as checkIfRoleHasAccessRights. The id is copied as given, and
	 * permissions are always an empty list.
	 */
	protected RoleJpa transformRole(RoleDTO role) throws QException {
		List<ApplicationModule> modules = new ArrayList<ApplicationModule>();
		List<Permission> permissions = Collections.<Permission> emptyList();

		if (role.getApplications() != null) {
			for (SystemApplicationDTO application : role.getApplications()) {
				for (ApplicationModuleDTO module : application.getModules()) {
					if (module.getChecked()) {
						ApplicationModule foundModule = (ApplicationModule) applicationModuleDao
								.findById(module.getId());
						modules.add(foundModule);
					}
				}
			}
		} else if (role.getApplicationModules() != null) {
			for (ApplicationModuleDTO applicationModule : role.getApplicationModules()) {
				if (applicationModule.getChecked()) {
					ApplicationModule foundModule = (ApplicationModule) applicationModuleDao
							.findById(applicationModule.getId());
					modules.add(foundModule);
				}
			}
		}
		RoleJpa transformedRole = new RoleJpa();
		transformedRole.setId(role.getId());
		transformedRole.setName(role.getName());
		transformedRole.setDescription(role.getDescription());
		transformedRole.setAssignedModules(modules);
		transformedRole.setAssignedPermissions(permissions);
		return transformedRole;
	}
	
	/**
	 * Module names are used as ids for findById, and names that are not found are skipped. No id
	 * is set, so the saved entity gets its id on persist.
	 */
	protected RoleJpa transformRole(SimpleRole role) throws QException {
		List<ApplicationModule> modules = new ArrayList<ApplicationModule>();
		List<Permission> permissions = Collections.<Permission> emptyList();

		if (role.getModules() != null) {
			for (String moduleName : role.getModules()) {
					ApplicationModule foundModule = (ApplicationModule) applicationModuleDao
							.findById(moduleName);
					if (foundModule != null) {
						modules.add(foundModule);
					}					
			}
		} 
		RoleJpa transformedRole = new RoleJpa();
		transformedRole.setName(role.getName());
		transformedRole.setDescription(role.getDescription());
		transformedRole.setAssignedModules(modules);
		transformedRole.setAssignedPermissions(permissions);
		return transformedRole;
	}

	/**
	 * Reconciles the entity's module list in place instead of replacing it. Example: existing
	 * {A,B}, selected {B,C}: A is removed, B is kept, and C is looked up and added, giving {B,C}.
	 */
	protected void updateRoleJpa(RoleDTO role, RoleJpa roleJpa) throws QException {
		List<ApplicationModuleDTO> modules = getSelectedApplicationModules(role);
		// When non-null, this is the entity's own list, so the removals and additions below change
		// it directly.
		List<ApplicationModule> jpaModules = roleJpa.getAssignedModules();
		if (jpaModules == null) {
			jpaModules = new ArrayList<ApplicationModule>();
		}
		List<Permission> permissions = Collections.<Permission> emptyList();
		
		
		Iterator<ApplicationModule> moduleIterator = jpaModules.iterator();
		while(moduleIterator.hasNext()){
			ApplicationModule moduleJpa = moduleIterator.next();
			if(moduleJpa!=null){
				boolean moduleFoundInDTOList = false;
				ApplicationModuleDTO locatedDTOModule = null;
				for(ApplicationModuleDTO module : modules){
					if(module.getId().equals(moduleJpa.getId()) ){ 
						moduleFoundInDTOList = true;
						locatedDTOModule = module;
					}
				}
				if(!moduleFoundInDTOList){
					moduleIterator.remove();
					modules.remove(locatedDTOModule);
				}
			}
		}
		
		// Add modules from the DTO



		for (ApplicationModuleDTO module : modules) {

			// The contains check keeps a module already assigned from being added twice; it relies
			// on the module entity's equals.
			ApplicationModule newModule = (ApplicationModule) applicationModuleDao.findById(module.getId());
			if (!jpaModules.contains(newModule)) {
				jpaModules.add(newModule);
			}
		}

		roleJpa.setName(role.getName());
		roleJpa.setDescription(role.getDescription());
		roleJpa.setAssignedModules(jpaModules);
		roleJpa.setAssignedPermissions(permissions);

	}

	/**
	 * The applications tree is read when present; otherwise the checked modules of the flat
	 * applicationModules list are used, with the same precedence as transformRole.
	 */
	private List<ApplicationModuleDTO> getSelectedApplicationModules(RoleDTO role) throws QException {
		List<ApplicationModuleDTO> modules = new ArrayList<ApplicationModuleDTO>();
		if (role.getApplications() != null) {
			for (SystemApplicationDTO application : role.getApplications()) {
				for (ApplicationModuleDTO module : application.getModules()) {

					if (module.getChecked()) {
						modules.add(module);
					}
				}

			}
		} else if (role.getApplicationModules() != null) {
			for (ApplicationModuleDTO module : role.getApplicationModules()) {
				if (module.getChecked()) {
					modules.add(module);
				}
			}
		}
		return modules;
	}

	/**
	 * Shallow conversion; callers that need applications or checked modules add them afterwards.
	 */
	protected RoleDTO transformRole(RoleJpa role) {
		RoleDTO transformedRole = new RoleDTO();
		transformedRole.setId(role.getId());
		transformedRole.setName(role.getName());
		transformedRole.setDescription(role.getDescription());
		return transformedRole;
	}

	private List<SimpleRole> getSimpleRoles(List<RoleDTO> inRoles) {
		List<SimpleRole> outList = new ArrayList<>();
		if (inRoles != null) {
			for (RoleDTO roleDTO : inRoles) {
				SimpleRole role = getSimpleRole(roleDTO);
				outList.add(role);
			}
		}
		return outList;
	}

	/**
	 * An application's id is added when at least one of its modules is checked; a null checked
	 * flag counts as unchecked. Example: application X with modules checked false and true is
	 * included, and application Y with all false is left out.
	 */
	public static SimpleRole getSimpleRole(RoleDTO roleDTO) {
		SimpleRole role = new SimpleRole();
		role.setName(roleDTO.getName());
		role.setDescription(roleDTO.getDescription());
		Set<String> modules = new HashSet<>();
		if(roleDTO.getApplications()!=null) {
			for(SystemApplicationDTO application : roleDTO.getApplications()) {
				boolean enabled = false;
				if(application.getModules()!=null) {
					for(ApplicationModuleDTO module :  application.getModules()) {
						if(module.getChecked()!=null && module.getChecked()) {
							enabled = true;
						}
					}
				}
				if(enabled) {
					modules.add(application.getId());
				}
			}
		}
		role.setModules(modules);
		return role;
	}

	@Override
	public List<SystemApplicationDTO> getSystemApplications() throws QException {
		return getSystemApplications(true);
	}

	/**
	 * Only applications with at least one module are kept. They pass through a HashSet, so the
	 * result order follows hash iteration, not DAO order. Virtual applications are appended at the
	 * end.
	 */
	protected List<SystemApplicationDTO> getSystemApplications(boolean addVirtualApplications) throws QException {
		Set<Application> applications = new HashSet<Application>();
		for (ApplicationJpa application : applicationDao.getAll()) {
			if (application.getApplicationModules() != null && application.getApplicationModules().size() > 0) {
				applications.add(application);
			}
		}

		List<SystemApplicationDTO> applicationDTOs = new ArrayList<SystemApplicationDTO>();
		for (Application application : applications) {
			SystemApplicationDTO applicationDTO = transformApplication(application);
			applicationDTOs.add(applicationDTO);
		}

		if (addVirtualApplications) {
			applicationDTOs.addAll(getVirtualApplications());
		}

		return applicationDTOs;
	}

	/**
	 * <pre>
	 * Builds "virtual" applications for modules that belong to no application.
	 * Only modules matching a default module whose name starts with "CONNECT_"
	 * are included, and only when the current subject has the admin role.
	 * Each such module is wrapped in its own application entry.
	 * </pre>
	 */
	protected Set<SystemApplicationDTO> getVirtualApplications() throws QException {

		Set<SystemApplicationDTO> applications = new HashSet<SystemApplicationDTO>();

		for (ApplicationModuleJpa applicationModule : applicationModuleDao.getAll()) {

			if (applicationModule.getApplication() == null) {

				DefaultApplicationModule module = DefaultApplicationModule.from(applicationModule.getId());

				// All three conditions must hold; the admin role is checked against the Shiro
				// subject of the current thread, once per module without an application.
				if (module != null && module.name().toUpperCase().startsWith("CONNECT_")
						&& SecurityUtils.getSubject().hasRole("admin")) {
					SystemApplicationDTO systemApplicationDto = new SystemApplicationDTO();
					systemApplicationDto.setId(module.name());
					systemApplicationDto.setViewIndex(999);
					systemApplicationDto.setModules(new ArrayList<ApplicationModuleDTO>());
					// Each virtual application wraps exactly one module, and its id is the default
					// module's name.
					systemApplicationDto.getModules().add(transformModule(applicationModule));
					applications.add(systemApplicationDto);
				}
			}
		}
		return applications;
	}

	/**
	 * Returns null if the account lookup throws. The superadmin user gets every application,
	 * virtual ones included. Other users get an application only when their level is strictly
	 * lower than the application's level. Example: a user at 5 sees an application whose modules
	 * are at 10 and 7 (level 7), but not one with a module at 5.
	 */
	@Override
	public List<SystemApplicationDTO> getSystemApplicationsForCurrentUser() throws QException {
		Account account = null;
		try {
			account = userManager.getAccount();
		} catch (QException e) {
			log.error("Could not get current logged in user");
			return null;
		}

		if(account != null && "superadmin".equals(account.getUserName())) {
			return getSystemApplications();
		}
		
		Integer userPrivilegeLevel = calculateAccountPrivilegeLevel(account);
		Set<SystemApplicationDTO> applicationDTOs = new HashSet<SystemApplicationDTO>();

		for (ApplicationJpa application : applicationDao.getAll()) {
			if (application.getApplicationModules() != null && application.getApplicationModules().size() > 0) {
				if (userPrivilegeLevel < calculateApplicationPrivilegeLevel(application)) {
					SystemApplicationDTO applicationDTO = transformApplication(application);
					applicationDTOs.add(applicationDTO);
				}
			}
		}
		// The set is copied into a list, so the order follows hash iteration.
		return new ArrayList<SystemApplicationDTO>(applicationDTOs);
	}

	/**
	 * Private method to calculate the application's privilege level. The
	 * privilege level is the same as the highest privilege level of the modules
	 * assigned to the application.
	 * 
	 * @param application
	 *            the current application to calculate for
	 * @return the Integer value of the application's privilege level
	 */
	private int calculateApplicationPrivilegeLevel(Application application) {
		// For an application with no modules, the default privilege level is 20
		Integer applicationPrivilegeLevel = 20;
		// Example: modules at 9 and 6 give 6; the Integer result is unboxed to int on return.
		for (ApplicationModule module : application.getApplicationModules()) {
			applicationPrivilegeLevel = Math.min(applicationPrivilegeLevel, module.getPrivilegeLevel());
		}
		return applicationPrivilegeLevel;
	}
	
	/**
	 * Existence is decided by a cached lookup by name, not by a database query.
	 */
	private Boolean roleExists(String roleName) throws QException { 
		RoleJpa role = roleCacheManagerBean.getCachedRole(roleName);
		return  role != null;
	}

	/**
	 * Modules are set on the DTO only when the application has any; otherwise the DTO's modules
	 * field keeps whatever value the DTO starts with.
	 */
	private SystemApplicationDTO transformApplication(Application application) {
		SystemApplicationDTO applicationDTO = new SystemApplicationDTO();
		applicationDTO.setId(application.getId());
		applicationDTO.setEnabled(application.isEnabled());
		applicationDTO.setViewIndex(application.getViewIndex());
		List<ApplicationModuleDTO> applicationModuleDTOs = new ArrayList<ApplicationModuleDTO>();
		for (ApplicationModule applicationModule : application.getApplicationModules()) {
			applicationModuleDTOs.add(transformModule(applicationModule));
		}
		if (!application.getApplicationModules().isEmpty()) {
			applicationDTO.setModules(applicationModuleDTOs);
		}
		return applicationDTO;
	}

	/**
	 * Every module DTO starts unchecked with an empty permission list; callers mark modules
	 * checked with checkModule.
	 */
	private ApplicationModuleDTO transformModule(ApplicationModule module) {
		ApplicationModuleDTO moduleDTO = new ApplicationModuleDTO();
		moduleDTO.setId(module.getId());
		moduleDTO.setDistributed(module.isDistributed());
		moduleDTO.setEnabled(module.isEnabled());
		moduleDTO.setViewIndex(module.getViewIndex());
		moduleDTO.setUrl(module.getUrl());
		moduleDTO.setIconUrl(module.getIconUrl());
		moduleDTO.setChecked(false);

		List<PermissionDTO> permissionDTOs = Collections.<PermissionDTO> emptyList();
		moduleDTO.setPermissions(permissionDTOs);

		return moduleDTO;
	}

	/**
	 * Dependencies are injected by the EJB container through these setters before business methods
	 * run.
	 */
	@EJB
	public void setApplicationDao(ApplicationDao applicationDao) {
		this.applicationDao = applicationDao;
	}

	@EJB
	public void setApplicationModuleDao(ApplicationModuleDao applicationModuleDao) {
		this.applicationModuleDao = applicationModuleDao;
	}

	@EJB
	public void setRoleCacheManagerBean(RoleCacheManagerBean roleCacheManagerBean) {
		this.roleCacheManagerBean = roleCacheManagerBean;
	}

	@EJB
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	@EJB
	public void setLDAPGroupManager(LdapGroupManager ldapManager) {
		this.ldapManager = ldapManager;
	}

	@EJB
	public void setMessageSender(MessageSender messageSender) {
		this.messageSender = messageSender;
	}

	@EJB
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

}
