/*
 * Puts the user-management modules together by calling six per-module beans in a fixed order.
 * Export writes languages, permissions, roles, user data fields, system users and LDAP groups into
 * the same zip stream. Import reads them back in that order, so that system users find languages,
 * roles and user data fields by name, and then synchronizes the remembered users. Delete first
 * saves the superadmin and notification ids, then clears system users before the data they refer
 * to. Only export turns a failure into a QException; import and delete catch nothing themselves.
 */
package com.raltarel.qp.usermgmt.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exportimport.ConfigurationToRemember;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Export/import for user management modules.
 */
@Stateless
public class UserManagementExportManagerBean implements UserManagementExportManager {

	@EJB
	private LanguageExportManagerBean languageExportManagerBean;

	@EJB
	private PermissionExportManagerBean permissionExportManagerBean;

	@EJB
	private RoleExportManagerBean roleExportManagerBean;

	@EJB
	private SystemUserExportManagerBean systemUserExportManagerBean;
	
	@EJB
	private UserDataExportManagerBean userDataExportManagerBean;
	
	@EJB
	private LDAPGroupExportManagerBean ldapGroupExportManagerBean;

	/**
	 * An IOException from any module stops the modules after it and is rethrown as E1001 carrying
	 * its message; a QException passes through unchanged.
	 */
	@Override
	public void exportData(ZipOutputStream zipOutStream) throws QException {
		try {
			languageExportManagerBean.exportLanguages(zipOutStream);
			permissionExportManagerBean.exportPermissions(zipOutStream);
			roleExportManagerBean.exportRoles(zipOutStream);
			userDataExportManagerBean.exportUserData(zipOutStream);
			systemUserExportManagerBean.exportSystemUsers(zipOutStream);
			ldapGroupExportManagerBean.exportLDAPGroups(zipOutStream);
		} catch (IOException e) {
			throw new QException(QExceptionCode.E1001, new String[] { e.getMessage() });
		}
	}

	@Override
	public void importData(String importDir, ExportImportLogger importLogger, ConfigurationToRemember configurationToRememberAfterImport) {
		// Languages, roles and user data fields are imported before system users because
		// makeJpaObject looks them up by name.
		languageExportManagerBean.importLanguages(importDir, importLogger);
		permissionExportManagerBean.importPermissions(importDir, importLogger);
		roleExportManagerBean.importRoles(importDir, importLogger);
		userDataExportManagerBean.importUserData(importDir, importLogger);
		systemUserExportManagerBean.importSystemUsers(importDir, importLogger);
		ldapGroupExportManagerBean.importLDAPGroups(importDir, importLogger);
		
		// Must be done at the end
		systemUserExportManagerBean.synchronizeSystemUsersAfterImport(importLogger, configurationToRememberAfterImport);
	}

	@Override
	public void deleteOldData(ExportImportLogger importLogger, ConfigurationToRemember configurationToRememberAfterImport) throws QException {
		// Saving information about user must be done first before other tables are affected.
		systemUserExportManagerBean.saveUserInformationToRemember(importLogger, configurationToRememberAfterImport);
		// Users are removed before languages, user data fields and roles, which users refer to.
		// This call also deletes the superadmin user, whose id was saved just above.
		systemUserExportManagerBean.deleteOldData(importLogger);
		languageExportManagerBean.deleteOldData(importLogger);
		userDataExportManagerBean.deleteOldData(importLogger);
		roleExportManagerBean.deleteOldData(importLogger);
		permissionExportManagerBean.deleteOldData(importLogger);
		ldapGroupExportManagerBean.deleteOldData(importLogger);
	}
	

	public LanguageExportManagerBean getLanguageExportManagerBean() {
		return languageExportManagerBean;
	}

	public void setLanguageExportManagerBean(LanguageExportManagerBean languageExportManagerBean) {
		this.languageExportManagerBean = languageExportManagerBean;
	}

	public PermissionExportManagerBean getPermissionExportManagerBean() {
		return permissionExportManagerBean;
	}

	public void setPermissionExportManagerBean(PermissionExportManagerBean permissionExportManagerBean) {
		this.permissionExportManagerBean = permissionExportManagerBean;
	}

	public RoleExportManagerBean getRoleExportManagerBean() {
		return roleExportManagerBean;
	}

	public void setRoleExportManagerBean(RoleExportManagerBean roleExportManagerBean) {
		this.roleExportManagerBean = roleExportManagerBean;
	}

	public SystemUserExportManagerBean getSystemUserExportManagerBean() {
		return systemUserExportManagerBean;
	}

	public void setSystemUserExportManagerBean(SystemUserExportManagerBean systemUserExportManagerBean) {
		this.systemUserExportManagerBean = systemUserExportManagerBean;
	}
	
	public UserDataExportManagerBean getUserDataExportManagerBean() {
		return userDataExportManagerBean;
	}

	public void setUserDataExportManagerBean(UserDataExportManagerBean userDataExportManagerBean) {
		this.userDataExportManagerBean = userDataExportManagerBean;
	}
	
	/**
	 * The getters and setters let these beans be set by hand as well as by container injection.
	 */
	public void setLdapGroupExportManagerBean(LDAPGroupExportManagerBean ldapGroupExportManagerBean) {
		this.ldapGroupExportManagerBean = ldapGroupExportManagerBean;
	}

	public LDAPGroupExportManagerBean getLdapGroupExportManagerBean() {
		return ldapGroupExportManagerBean;
	}

}
