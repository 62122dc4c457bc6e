/*
 * Exports every role as one zip entry and rebuilds them on import, relinking each role's
 * application modules and permissions through the ids stored in the export. Those lookups need
 * modules and permissions already present, so permissions have to be imported before roles. After
 * a successful import the role cache is cleared so it drops roles loaded before. deleteOldData and
 * deleteNonBootstrapData both remove every role; the latter deletes them one by one and logs each
 * failure.
 */
package com.raltarel.qp.usermgmt.export;

import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleDao;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.Permission;
import com.raltarel.qp.core.domain.aaa.PermissionDao;
import com.raltarel.qp.core.domain.aaa.PermissionJpa;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleDao;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.export.domain.RoleJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class RoleExportManagerBean {

	/**
	 * Zip entry name shared by export and import.
	 */
	public static final String ROLES = "roles";
	
	@EJB
	private RoleDao roleDao;

	@EJB
	private ApplicationModuleDao applicationModuleDao;

	@EJB
	private PermissionDao permissionDao;

	/**
	 * Cleared after import so cached roles do not outlive the rows they came from.
	 */
	@EJB
	private RoleCacheManagerBean roleCacheManagerBean;

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setRoleCacheManagerBean(RoleCacheManagerBean roleCacheManagerBean) {
		this.roleCacheManagerBean = roleCacheManagerBean;
	}

	public void setApplicationModuleDao(ApplicationModuleDao applicationModuleDao) {
		this.applicationModuleDao = applicationModuleDao;
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void exportRoles(ZipOutputStream zipOutStream) throws IOException, QException {
		List<RoleJpa> roleList = roleDao.getAll();
		List<RoleJpaExport> roleExportList = new ArrayList<RoleJpaExport>();
		for (RoleJpa role : roleList) {
			roleExportList.add(new RoleJpaExport(role));
		}
		ExportUtil.addZipEntryObject(zipOutStream, ROLES, roleExportList);
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void importRoles(String importDir, ExportImportLogger importLogger) {
		try {
			RoleJpaExport[] roleExportList = ExportUtil.getImportFromZipFile(importDir, ROLES, RoleJpaExport[].class);
			if (roleExportList != null) {
				int count = 0;
				for (RoleJpaExport jpaExport : roleExportList) {
					RoleJpa role = makeJpaObject(jpaExport);
					roleDao.create(role);
					++count;
				}
				// clear the role cache
				roleCacheManagerBean.clearRoleCacheMap();
				importLogger.logSuccess("Roles", count);
			}
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure("Roles", e);
		}
	}

	/**
	 * Name, description, modules and permissions are copied; the exported role id is not set, so
	 * links are rebuilt from module and permission ids only.
	 */
	public RoleJpa makeJpaObject(RoleJpaExport export) throws QException {
		RoleJpa role = new RoleJpa();
		
		List<ApplicationModule> assignedModules = getApplicationModulesForRole(export.getAssignedModileIdList());
		role.setAssignedModules(assignedModules);
		List<Permission> assignedPermissions = getPermissionsForRole(export.getAssignedPermissionIdList());
		role.setAssignedPermissions(assignedPermissions);
		
		role.setDescription(export.getDescription());
		role.setName(export.getName());
		return role;
	}

	/**
	 * A null id list returns null rather than an empty list, and that null is handed to
	 * setAssignedModules as is; an empty list returns an empty list. Each id goes through findById
	 * and the result is cast and added as returned.
	 */
	private List<ApplicationModule> getApplicationModulesForRole(List<String> applicationModuleIdList) throws QException {
		List<ApplicationModule> applicationModuleList = null;
		if (applicationModuleIdList != null) {
			applicationModuleList = new ArrayList<ApplicationModule>();
			for (String applicationModuleId : applicationModuleIdList) {
				ApplicationModuleJpa applicationModule 
					= (ApplicationModuleJpa) applicationModuleDao.findById(applicationModuleId);
				applicationModuleList.add(applicationModule);
			}
		}
		return applicationModuleList;
	}

	/**
	 * Same null and empty handling as getApplicationModulesForRole, resolving permission ids
	 * through permissionDao.
	 */
	private List<Permission> getPermissionsForRole(List<String> permissionIdList) throws QException {
		List<Permission> permissionList = null;
		if (permissionIdList != null) {
			permissionList = new ArrayList<Permission>();
			for (String permissionId : permissionIdList) {
				PermissionJpa permission = (PermissionJpa) permissionDao.findById(permissionId);
				permissionList.add(permission);
			}
		}
		return permissionList;
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			roleDao.deleteAll();
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure("Roles", e);
		}
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void deleteNonBootstrapData(ExportImportLogger importLogger) {
		try {
			// Contains all roles
			List<RoleJpa> allRoles = roleDao.getAll();

			// Iterate all roles
			for (RoleJpa jpa : allRoles) {
				try {
					// Delete all roles
					roleDao.delete(jpa);
				}
				catch (QException e) {
					importLogger.logFailure("Roles", e);
				}
			}
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure("Roles", e);
		}
	}
}
